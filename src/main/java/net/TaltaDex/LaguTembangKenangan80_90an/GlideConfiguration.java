package net.TaltaDex.LaguTembangKenangan80_90an;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
   @Override public final void a(GlideBuilder builder) {
      // Prefers ARGB_8888 decoding, trading memory for full color and alpha.
      builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }
}
