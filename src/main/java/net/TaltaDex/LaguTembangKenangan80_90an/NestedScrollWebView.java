/*
 * WebView that acts as a nested scrolling child, so a parent can take vertical drag distance
 * before and after the page scrolls itself. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper built by either constructor. onTouchEvent starts a vertical nested
 * scroll on down, splits each move between the parent and the page's own scroll, and stops the
 * nested scroll on up, cancel or pointer changes.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
   public static final String TAG = NestedScrollWebView.class.getSimpleName();

   /**
    * Finger y from the previous event, adjusted by how far the parent moved this view since then.
    */
   private int lastMotionY;
   private NestedScrollingChildHelper childHelper;
   /**
    * Total distance the parent has shifted this view during the current gesture, added back to
    * each event.
    */
   private int nestedOffsetY;
   /**
    * Reused on every move to avoid allocating; index 1 holds the vertical value.
    */
   private final int[] scrollOffset = new int[2];
   private final int[] scrollConsumed = new int[2];

   public NestedScrollWebView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      initNestedScrolling();
   }

   private void initNestedScrolling() {
      childHelper = new NestedScrollingChildHelper(this);
      setNestedScrollingEnabled(true);
   }

   public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      initNestedScrolling();
   }

   @Override public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) { return childHelper.dispatchNestedFling(velocityX, velocityY, consumed); }

   @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) { return childHelper.dispatchNestedPreFling(velocityX, velocityY); }

   @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
   {
      return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
   }

   @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
   int dyUnconsumed, int[] offsetInWindow) {
      return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
   }

   @Override public boolean hasNestedScrollingParent() { return childHelper.hasNestedScrollingParent(); }

   @Override public boolean isNestedScrollingEnabled() { return childHelper.isNestedScrollingEnabled(); }

   @Override public boolean onTouchEvent(MotionEvent event) {
      final int action = MotionEventCompat.getActionMasked(event);
      // A new gesture starts with no accumulated parent offset.
      if (action == MotionEvent.ACTION_DOWN) nestedOffsetY = 0;
      int y = (int) event.getY();
      // y was read before this shift, so deltas use the raw position while WebView sees the
      // shifted event.
      event.offsetLocation(0, nestedOffsetY);
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            startNestedScroll(View.SCROLL_AXIS_VERTICAL);
            return super.onTouchEvent(event);
         case MotionEvent.ACTION_MOVE:
            // This copy, taken after the shift above, also gets this move's parent offsets and is
            // passed to WebView, then recycled.
            MotionEvent trackedEvent = MotionEvent.obtain(event);
            // A positive delta means the finger moved up; for example lastMotionY 300 and y 280
            // give deltaY 20.
            int deltaY = lastMotionY - y;
            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
               // If the parent consumed 15 of those 20, only 5 remain for the page.
               deltaY -= scrollConsumed[1];
               trackedEvent.offsetLocation(0, scrollOffset[1]);
               nestedOffsetY += scrollOffset[1];
            }
            int oldY = getScrollY();
            // Subtracting the parent's offset keeps the view's own movement out of the next delta.
            lastMotionY = y - scrollOffset[1];
            // Scroll stops at the top: with scrollY 3 and deltaY -10, newScrollY is 0, dyConsumed
            // -3 and dyUnconsumed -7, which is offered to the parent.
            int newScrollY = Math.max(0, oldY + deltaY);
            int dyConsumed = newScrollY - oldY;
            int dyUnconsumed = deltaY - dyConsumed;
            // The parent may move the view again here, so the last position and the accumulated
            // offset are corrected once more.
            if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
               lastMotionY -= scrollOffset[1];
               trackedEvent.offsetLocation(0, scrollOffset[1]);
               nestedOffsetY += scrollOffset[1];
            }
            boolean handled = super.onTouchEvent(trackedEvent);
            trackedEvent.recycle();
            return handled;
         // Any other action is not passed to WebView and reports unhandled.
         default:
            return false;
         // A second finger going down or up also ends the nested scroll, like a release or cancel.
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_DOWN:
         case MotionEvent.ACTION_POINTER_UP:
         case MotionEvent.ACTION_CANCEL:
            stopNestedScroll();
            return super.onTouchEvent(event);
      }
   }

   @Override public void setNestedScrollingEnabled(boolean enabled) { childHelper.setNestedScrollingEnabled(enabled); }

   @Override public boolean startNestedScroll(int axes) { return childHelper.startNestedScroll(axes); }

   @Override public void stopNestedScroll() { childHelper.stopNestedScroll(); }
}
