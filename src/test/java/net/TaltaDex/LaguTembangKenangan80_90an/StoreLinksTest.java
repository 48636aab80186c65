/*
 * Checks the store links opened from launcher rows 3 (this app's page) and 4 (a search for
 * "audio"). open() taps a row and returns the data of the view intent it started, or null when
 * nothing started. The static MarketUtils fields pick a Google Play, Amazon or custom scheme.
 * resetStore puts them back after each test, because static state would otherwise carry into the
 * next one.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
	private MainActivity launcher;
	private ListView sections;

	@After
	public void resetStore() {
		// Static fields outlive a test, so they are reset to the default store every time.
		MarketUtils.amazonMarket = false;
		MarketUtils.customMarketUrl = null;
	}

	/** Taps the launcher row and returns the address of the store page it opened, or null. */
	private String open(int row) {
		shadowOf(sections).performItemClick(row);
		// Taking the next started activity also removes it, so each call sees only the intent from
		// its own tap.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		if (started == null) return null;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void launcherStoreEntriesOpenTheMarketLinkOrTheWebPage() {
		launcher = Robolectric.setupActivity(MainActivity.class);
		sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// By default the links use the market: scheme with the package id, or a search query.
		assertEquals("market://details?id=net.TaltaDex.LaguTembangKenangan80_90an", open(3));
		assertEquals("market://search?q=audio", open(4));

		// No store app: only a web browser takes the links.
		shadowOf(launcher.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(browser, web);
		assertEquals("http://play.google.com/store/apps/details?id=net.TaltaDex.LaguTembangKenangan80_90an", open(3));
		assertEquals("http://play.google.com/store/search?q=audio", open(4));
		// Each tap started exactly one activity, so nothing is left over.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void amazonAndCustomStoresFollowMarketUtilsSettings() throws Exception {
		launcher = Robolectric.setupActivity(MainActivity.class);
		sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		MarketUtils.amazonMarket = true;
		// Amazon links carry the package as p= and the search as s=.
		assertEquals("amzn://apps/android?p=net.TaltaDex.LaguTembangKenangan80_90an", open(3));
		assertEquals("amzn://apps/android?s=audio", open(4));

		// A link with no Amazon path opens nothing and says so.
		final Resources app = launcher.getResources();
		// Resources that return a sublink with no Amazon form for Market119852's string and the
		// real value for every other id.
		final Resources other = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market119852_sublink ? "developer?id=Someone" : super.getString(id);
			}
		};
		// Gives itself as the application context, so the overridden resources are used even when
		// code asks for the application context.
		Context context = new ContextWrapper(launcher) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Resources getResources() {
				return other;
			}
		};
		// With Amazon on and this sublink, nothing is started and a toast reports the failure.
		new Market119852().runIntent(context);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		MarketUtils.amazonMarket = false;
		MarketUtils.customMarketUrl = "store:";
		assertEquals("store:details?id=net.TaltaDex.LaguTembangKenangan80_90an", open(3));
		assertEquals("store:search?q=audio", open(4));
	}
}
