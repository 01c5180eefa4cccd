/*
 * Opens the store page named by the Market44186_sublink string resource. It picks the Amazon,
 * alternate-store or Google Play URI form according to StoreHelper, and passes
 * StoreHelper.openMarketUri a primary URI plus a fallback.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.widget.Toast;

public class Market44186 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market44186_sublink);
        if (StoreHelper.isAmazonStore())
        {
            final String id = StoreHelper.getAmazonAppId(sublink);
            // An empty Amazon ID means no link can be built, so the user gets a toast instead.
            if (id.length() > 0)
            {
                final String amazonIntent = "amzn://apps/" + id;
                final String amazonFallback = "http://www.amazon.com/gp/mas/dl/"+ id;
                StoreHelper.openMarketUri(context, amazonIntent, amazonFallback);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreHelper.isAlternateStore()) {
            final String storeUrl = StoreHelper.getAlternateStoreUri(context, sublink);
            // A null or empty alternate-store URL opens nothing and shows no message.
            if (storeUrl != null && !storeUrl.equals(""))
            {
                StoreHelper.openMarketUri(context, storeUrl, storeUrl);
            }
        } else {
            final String googlePlay = "market://" + sublink;
            String browserUrl;
            if (!sublink.startsWith("details?") && !sublink.startsWith("developer?"))
            {
                if (sublink.startsWith("dev?"))
                {
                    browserUrl = "https://play.google.com/store/apps/" + sublink;
                } else {
                    browserUrl = "http://play.google.com/store/" + sublink;
                }
            } else {
                browserUrl = "http://play.google.com/store/apps/" + sublink;
            }

            StoreHelper.openMarketUri(context, googlePlay, browserUrl);
        }
    }
}
