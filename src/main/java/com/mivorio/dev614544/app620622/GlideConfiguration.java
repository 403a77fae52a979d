package com.mivorio.dev614544.app620622;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
		// Stores the PREFER_ARGB_8888 preference on the builder that is passed in.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
