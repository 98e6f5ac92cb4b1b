package net.mivorio.dev341420.app396730;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Requests ARGB_8888 decoding, trading memory for full color and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
