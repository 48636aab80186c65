/*
 * Checks under Robolectric that NestedScrollWebView hands vertical drags to a nested scrolling
 * parent before scrolling itself, and which y it passes to WebView while the parent moves it; that
 * MaxTextureSizeLinearLayout records the canvas's bitmap limits in TextureLimits on its first
 * hardware draw; and that the manifest names GlideConfiguration as Glide's only module, with
 * ARGB_8888 decoding. In the web view tests an anonymous FrameLayout acts as the parent and
 * records what its nested scroll callbacks receive.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static MotionEvent touch(int action, int y) {
		// Every event is at x 50 with down time 0; only the action and y change between them.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
	}

	@Test
	public void webViewHandsVerticalDragsToItsNestedScrollingParentFirst() {
		final List<int[]> calls = new ArrayList<int[]>();
		FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				// Accepts vertical nested scrolls only.
				return axes == View.SCROLL_AXIS_VERTICAL;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				consumed[1] = dy / 2; // takes half of every drag
				calls.add(new int[] {dy});
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				calls.add(new int[] {dyConsumed, dyUnconsumed});
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(app, null);
		parent.addView(web);
		// The down event starts the nested scroll, so the parent is found here.
		web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
		assertTrue(web.hasNestedScrollingParent());
		// Finger up by 30: the parent takes 15 first, the web view scrolls by the other 15.
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 270));
		// Finger down by 40 with the page at 5: the parent takes 20, the page goes back 5 to
		// its top, and 15 are left over.
		web.scrollTo(0, 5);
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 310));
		web.onTouchEvent(touch(MotionEvent.ACTION_UP, 310));
		// Each move gives one pre-scroll with the whole drag and one scroll with what the web view
		// used and left over; dy is positive when the finger moves up, as from 300 to 270.
		assertEquals(4, calls.size());
		assertArrayEquals(new int[] {30}, calls.get(0));
		assertArrayEquals(new int[] {15, 0}, calls.get(1));
		assertArrayEquals(new int[] {-40}, calls.get(2));
		assertArrayEquals(new int[] {-5, -15}, calls.get(3));
		// The up event ends the nested scroll.
		assertFalse(web.hasNestedScrollingParent());
	}

	/** Records the y of each event that reaches WebView itself. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow instance; the test clears it before use.
		 */
		static final List<Float> touches = new ArrayList<Float>();

		@Override
		@Implementation
		protected void onTouchEvent(MotionEvent event) {
			// This replaces WebView.onTouchEvent, so WebView only records the event and does not
			// scroll.
			touches.add(event.getY());
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void webViewGetsADragInTheCoordinatesOfItsStartWhileTheParentMovesIt() {
		FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				consumed[1] = dy / 2; // moves the web view up by half of every drag
				// Moving the view changes its top, so later events must be shifted to stay in the
				// coordinates the drag began in.
				target.offsetTopAndBottom(-consumed[1]);
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(app, null);
		parent.addView(web);
		Robolectric.setupActivity(Activity.class).setContentView(parent);
		RecordingWebView.touches.clear();
		web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
		// Up by 30: the view moves up 15, so the web view sees the finger at 255.
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 270));
		// 250 in the moved view is 235 where the drag began; this move shifts the view 17 more.
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250));
		web.onTouchEvent(touch(MotionEvent.ACTION_UP, 250));
		// Each y reaches WebView less what the parent has moved the view so far: 270 - 15 = 255,
		// then 250 - 15 - 17 = 218, and the up event at 250 also gives 218 since nothing moved in
		// between.
		assertEquals(Arrays.asList(300f, 255f, 218f, 218f), RecordingWebView.touches);
	}

	private static Canvas hardwareCanvas(final int maxWidth, final int maxHeight) {
		// A bitmap-backed canvas is not hardware accelerated, so this one claims to be and reports
		// the given limits.
		return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return maxWidth;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return maxHeight;
			}
		};
	}

	@Test
	public void layoutRecordsTextureLimitsOnItsFirstHardwareDrawOnly() {
		// Cleared so the values seen after the draw can only come from it.
		TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
		FrameLayout parent = new FrameLayout(app);
		parent.addView(new MaxTextureSizeLinearLayout(app, null));
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 100);
		// The draw reaches the layout, which takes 4096 by 2048 from the canvas.
		parent.draw(hardwareCanvas(4096, 2048));
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// A second draw with larger limits leaves the first values in place.
		parent.draw(hardwareCanvas(8192, 8192));
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		// ManifestParser reads the GlideModule entries from the application's manifest meta-data.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// decodeFormat is private in Glide, hence the reflection; Glide.get builds the instance
		// with the module applied.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
	}
}
