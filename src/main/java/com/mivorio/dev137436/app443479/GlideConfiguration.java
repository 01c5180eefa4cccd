package com.mivorio.dev137436.app443479;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for 32-bit pixels with alpha over smaller formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
