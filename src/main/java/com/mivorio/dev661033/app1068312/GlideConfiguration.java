package com.mivorio.dev661033.app1068312;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB decoding, trading memory for colour quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
