/*
 * Checks two parts of the interstitial helpers under Robolectric. The first is that the no-ad
 * helper reports no ad and runs its callback at once. The second is that the static state-change
 * receiver in InterstitialHelperBase registers only once, records only the first paused item after
 * awaitingStateUpdate is set, and can be removed and added again. The receiver test drives that
 * receiver with real broadcasts built by broadcastState and counts registrations through the
 * shadow application, so it resets the static fields lastPlayedItem and awaitingStateUpdate before
 * relying on them.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showWithNoAdRunsTheCallbackOnceAtOnce() {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		// A one-element array lets the anonymous Runnable change the count, since captured locals
		// must be effectively final; a count of 1 right after show returns proves the callback ran
		// exactly once and synchronously.
		final int[] runs = {0};
		assertFalse(new NoAdInterstitialHelper().show(activity, new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		}));
		assertEquals(1, runs[0]);
	}

	private void broadcastState(String state, AudioItem item) {
		Intent intent = new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioService.EXTRA_STATE, state);
		intent.putExtra(AudioService.EXTRA_CURRENT_ITEM, item);
		app.sendBroadcast(intent);
		// The broadcast is delivered by idling before this helper returns, so callers can assert
		// on the static fields on the very next line.
		AppDriver.idle();
	}

	private int receivers() {
		// Counts the registered receivers whose filter matches the state-change action; 1 after
		// two registerReceiver calls shows the second call added nothing.
		return shadowOf(app).getReceiversForIntent(new Intent(AudioService.BROADCAST_STATE_CHANGED)).size();
	}

	@Test
	public void receiverRecordsTheFirstPausedItemAfterTheFlagAndRegistersOnce() {
		AudioItem first = new AudioItem("asset:///one.mp3", "One", "", AudioItem.TrackType.ASSET);
		AudioItem second = new AudioItem("asset:///two.mp3", "Two", "", AudioItem.TrackType.ASSET);
		InterstitialHelperBase.lastPlayedItem = null;
		InterstitialHelperBase.registerReceiver(app);
		InterstitialHelperBase.registerReceiver(app);
		assertEquals(1, receivers());
		broadcastState("Paused", second);
		// Without awaitingStateUpdate set, a Paused broadcast leaves lastPlayedItem untouched.
		assertNull(InterstitialHelperBase.lastPlayedItem);

		InterstitialHelperBase.awaitingStateUpdate = true;
		broadcastState("Playing", second);
		broadcastState("Paused", first);
		broadcastState("Paused", second);
		// Trace: Playing is ignored, the first Paused records "One" and clears the flag, so the
		// second Paused carrying "Two" no longer overwrites it.
		assertEquals("One", InterstitialHelperBase.lastPlayedItem.title);
		assertFalse(InterstitialHelperBase.awaitingStateUpdate);

		InterstitialHelperBase.unregisterReceiver(app);
		assertEquals(0, receivers());
		InterstitialHelperBase.registerReceiver(app);
		assertEquals(1, receivers());
		InterstitialHelperBase.unregisterReceiver(app);
	}
}
