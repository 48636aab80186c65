/*
 * Resolves theme attributes against a context's theme and derives the control colors from a
 * background color.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors for the music controls, taken from the screen's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The color the theme attribute holds, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolve with true follows references, so data holds the final color and not the
		// attribute that points to it.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The resource, such as a style, that the theme attribute names, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// false keeps the reference, so resourceId names the style itself.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId : 0;
	}

	/** The background color of the given theme style. */
	public static int getBackgroundColor(Context context, int themeResId) {
		// The given style is applied on a wrapper, apart from the context's own theme; a style
		// without colorBackground gives black.
		TypedArray values = new ContextThemeWrapper(context, themeResId).getTheme()
				.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/** Black or white, whichever reads better on the background. */
	public static int getForegroundColor(int backgroundColor) {
		// Channels run from 0 to 255. White gives 255, which is over 150, so the answer is black;
		// a mid grey of 128 gives white.
		double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}

	/** The foreground color half way to the background, for controls that are off. */
	public static int mutedColor(int backgroundColor, int foregroundColor) {
		// Each channel is the integer mean, and alpha comes from the foreground: black on white
		// gives grey 127.
		return Color.argb(Color.alpha(foregroundColor),
				(Color.red(backgroundColor) + Color.red(foregroundColor)) / 2,
				(Color.green(backgroundColor) + Color.green(foregroundColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(foregroundColor)) / 2);
	}
}
