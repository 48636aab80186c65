/*
 * LinearLayout that writes the canvas's maximum bitmap width and height into TextureLimits when it
 * draws on a hardware-accelerated canvas. The constructors turn drawing on so onDraw is called,
 * and onDraw turns it off again, so only the first draw pass can record the limits.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
   public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
      super(context, attrs);

      // Disable optimizations
      setWillNotDraw(false);
   }

   public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Disable optimizations
      setWillNotDraw(false);
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Canvas.isHardwareAccelerated needs API 14, hence the version check before it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
         TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
         TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
      // Later frames skip onDraw; if the first pass was not hardware accelerated, TextureLimits
      // keeps its previous values.
      setWillNotDraw(true);
   }
}
