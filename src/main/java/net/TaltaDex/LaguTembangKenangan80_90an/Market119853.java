package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.widget.Toast;

public class Market119853 {
   public void runIntent(Context context) {
      String marketLink = context.getApplicationContext().getResources().getString(R.string.Market119853_sublink);

      if (MarketUtils.isAmazonMarket()) {
         String url = MarketUtils.toAmazonPath(marketLink);
         // An empty Amazon path shows a toast instead of opening anything.
         if (url.length() > 0) {
            MarketUtils.openMarket(context,
               "amzn://apps/" + url, // Amazon market intent
               "http://www.amazon.com/gp/mas/dl/" + url // Fallback to HTTP
               );
         } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
         }
      } else if (MarketUtils.isCustomMarket()) {
         String url = MarketUtils.getCustomMarketUrl(context, marketLink);
         // A null or empty custom URL does nothing and shows no message.
         if (url != null && !url.equals("")) MarketUtils.openMarket(context, url, url);
      } else {
         MarketUtils.openMarket(context,
            "market://" + marketLink, // Android Market intent
            marketLink.startsWith("details?") || marketLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + marketLink : "http://play.google.com/store/" + marketLink // Fallback to HTTP
            );
      }
   }
}
