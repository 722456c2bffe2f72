package com.ObviLix.sansinternet;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the default decode format to ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 is only a preference; a decoder may still choose another format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
