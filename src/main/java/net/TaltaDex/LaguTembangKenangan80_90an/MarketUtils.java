/*
 * Package-level static fields choose the store. Callers check isAmazonMarket or isCustomMarket,
 * build the store and web addresses, and openMarket launches them as view intents.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages. Which store the app is built for is set here: Google Play unless
 * amazonMarket is set or customMarketUrl names another store's address prefix.
 */
public final class MarketUtils {
	static boolean amazonMarket = false;
	static String customMarketUrl = null;

	private MarketUtils() {
	}

	static boolean isAmazonMarket() {
		return amazonMarket;
	}

	static boolean isCustomMarket() {
		return customMarketUrl != null;
	}

	/** The custom store's address for a link such as "details?id=app", or "" without a link. */
	static String getCustomMarketUrl(Context context, String marketLink) {
		return marketLink == null || marketLink.length() == 0 ? "" : customMarketUrl + marketLink;
	}

	/**
	 * The Amazon store path of a Google Play link: "details?id=app" is "android?p=app" and
	 * "search?q=words" is "android?s=words"; other links have none, "".
	 */
	static String toAmazonPath(String marketLink) {
		if (marketLink.startsWith("details?id=")) {
			return "android?p=" + marketLink.substring("details?id=".length());
		}
		if (marketLink.startsWith("search?q=")) {
			return "android?s=" + marketLink.substring("search?q=".length());
		}
		return "";
	}

	/** Opens the store app's link, or the web page when no app takes it. */
	static void openMarket(Context context, String marketUrl, String webUrl) {
		try {
			context.startActivity(viewIntent(marketUrl));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(webUrl));
		}
	}

	private static Intent viewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an Activity, and starting an activity from any
		// other context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
