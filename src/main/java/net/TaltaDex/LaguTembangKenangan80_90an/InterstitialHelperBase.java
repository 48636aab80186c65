/*
 * Base for interstitial ad helpers: subclasses report the ad state and try to display it, while
 * show() stores one callback. That callback runs either at once, when nothing is idle or shown, or
 * later from onDismissed or onFailed, and each of these paths also calls AdManager.refresh().
 * Separately, a static receiver registered once listens for the audio service's state broadcast
 * and, on a Paused state while awaitingStateUpdate is set, stores the paused item in
 * lastPlayedItem and clears the flag.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
   static AudioItem lastPlayedItem;
   static boolean interstitialVisible;
   static Context appContext;

   private static AudioServiceReceiver audioReceiver;
   static boolean awaitingStateUpdate;

   private Runnable pendingRunnable;
   protected abstract int getState();
   protected abstract boolean isLoaded();
   protected abstract boolean isReady(Activity activity);

   protected abstract boolean tryShow(Activity activity);
   protected void onShown(Activity activity) {}
   protected final void onDismissed() {
      if (getState() == AdState.LOADED || getState() == AdState.SHOWING) {
         runPendingAction();
      }
      AdManager.refresh();
   }
   protected final void onFailed() {
      if (getState() == AdState.SHOWING) {
         runPendingAction();
      }
      AdManager.refresh();
   }
   /**
    * The null check makes repeated calls register only one receiver, shared across all helpers.
    */
   static void registerReceiver(Context context) {
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         context.registerReceiver(audioReceiver, filter);
      }
   }

   /**
    * Unregistering a receiver the context does not hold throws IllegalArgumentException; it is
    * printed, and the field is still cleared so a later registerReceiver can register again.
    */
   static void unregisterReceiver(Context context) {
      if (audioReceiver != null) {
         try {
            context.unregisterReceiver(audioReceiver);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         }
         audioReceiver = null;
      }
   }
   public static class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null && "net.TaltaDex.LaguTembangKenangan80_90an.broadcast.STATE_CHANGED".equals(intent.getAction())) {
            String stateString = intent.getStringExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.STATE");
            // The extra must name a PlaybackState constant, since valueOf throws for any other
            // string.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
               case Paused:
                  if (awaitingStateUpdate) {
                     lastPlayedItem = intent.getParcelableExtra("net.TaltaDex.LaguTembangKenangan80_90an.extra.CURRENT_ITEM");
                     awaitingStateUpdate = false;
                  }
                  break;
            }
         }
      }
   }
   /**
    * The callback is cleared after running, so a later dismissal or failure does not run it a
    * second time.
    */
   private void runPendingAction() {
      if (pendingRunnable != null) {
         pendingRunnable.run();
         pendingRunnable = null;
      }
   }
   // Runs the callback at once when there is no ad to show or showing it failed
   public final boolean show(Activity activity, Runnable callback) {
      pendingRunnable = callback;
      // With IDLE the callback runs here and tryShow is still attempted; if that then fails,
      // runPendingAction finds nothing and only refresh runs again.
      if (getState() == AdState.IDLE) {
         runPendingAction();
         AdManager.refresh();
      }
      boolean shown = tryShow(activity);
      // A failed attempt, or a state of LOADING afterwards, runs the callback now instead of
      // waiting for a dismissal.
      if (!shown || getState() == AdState.LOADING) {
         runPendingAction();
         AdManager.refresh();
      }
      return shown;
   }
   boolean canShow = true;
}
