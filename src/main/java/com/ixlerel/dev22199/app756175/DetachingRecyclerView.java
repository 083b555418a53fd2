/*
 * RecyclerView subclass whose constructors only forward to the base class, and which drops its
 * adapter after the base class finishes its own detach handling.
 */
package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument makes RecyclerView remove and recycle the views it already holds, and
        // this runs after super so the base detach work completes first.
        this.swapAdapter(null, true);
    }
}
