package com.ixlerel.dev22199.app756175;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // force Glide to use a higher quality bitmap configuration
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
