/*
 * A GridLayoutManager that, on tablets, picks the column count from the RecyclerView's width each
 * time it is attached to a window; on other devices it keeps the count it was given. If the view
 * has no width yet, a one-shot global layout listener repeats the calculation after layout. The
 * view is held only by a weak reference, which is cleared on detach.
 */
package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	/**
	 * Copy of the last count set through setSpanCount, used as the minimum for computeSpanCount.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// computeSpanCount never returns less than its argument, so repeated attaches can raise
		// the count but never lower it.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int count) {
		super.setSpanCount(count);
		spanCount = count;
	}

	protected final int computeSpanCount(int minSpan) {
		int currentSizeDiff;

		final RecyclerView rv = recyclerRef.get();

		if (rv == null)
			return minSpan;

		final int rvWidth = rv.getWidth();

		if (rvWidth == 0) {
			// A width of 0 means layout has not happened yet; the listener recomputes later, and
			// the minimum is used until then.
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(rv));
			return minSpan;
		}

		final Context context = rv.getContext();

		boolean isTablet = ThemeUtils.isTablet(context);

		if (isTablet) {
			int selectedSpanCount = minSpan;
			// Try up to 9 span counts starting at minSpan and keep the one whose
			// column width is closest to the target column width.
			currentSizeDiff = Integer.MAX_VALUE;
			int prevCurSizeDiff = Integer.MAX_VALUE;
			int newSpanCount;
			// Target column width is the screen width split into minSpan columns.
			final int widthGrid = ThemeUtils.getScreenWidth(context) / minSpan;
			// Example: screen width 1200 and minSpan 2 give a target of 600; with rvWidth 1800, 2
			// spans give a difference of 300, 3 spans give 0 and 4 give 150, which is worse than
			// the previous one, so the loop stops and returns 3.
			for (int i = 0; i < 9; i++) {
				newSpanCount = minSpan + i;
				final int newSizeDiff = Math.abs(rvWidth / newSpanCount - widthGrid);
				if (newSizeDiff < currentSizeDiff) {
					currentSizeDiff = newSizeDiff;
					selectedSpanCount = newSpanCount;
				} else if (newSizeDiff > prevCurSizeDiff) {
					break;
				}
				prevCurSizeDiff = newSizeDiff;
			}
			return selectedSpanCount;
		} else {
			return minSpan;
		}

	}

	protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public LayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first, so it runs only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}

	}

}
