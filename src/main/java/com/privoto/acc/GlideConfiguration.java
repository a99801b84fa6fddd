package com.privoto.acc;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images at 32 bits per pixel with full alpha, instead of a lower-memory format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
