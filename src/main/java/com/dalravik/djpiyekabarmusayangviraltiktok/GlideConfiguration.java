/*
 * Makes Glide prefer ARGB_8888 (32 bits per pixel, with alpha) when decoding images;
 * registerComponents adds nothing, so Glide keeps its stock loaders.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
