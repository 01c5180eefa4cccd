/*
 * Opens a store page for the link held in the string resource Market44187_sublink, asking
 * StoreHelper which store applies: Amazon, an alternate store, or Google Play. The Amazon and Play
 * branches build a primary URI and a web fallback and pass both to StoreHelper.openMarketUri.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.widget.Toast;

public class Market44187
{
	public void runIntent(Context context)
	{
		String link = context.getApplicationContext().getResources().getString(R.string.Market44187_sublink);

		if(StoreHelper.isAmazonStore())
		{
			// Amazon links take only the app id
			String amazonAppId = StoreHelper.getAmazonAppId(link);

			// An empty Amazon app id shows a toast instead of opening anything.
			if(amazonAppId.length() > 0)
			{
				String primaryUri = "amzn://apps/" + amazonAppId;
				String fallbackUri = "http://www.amazon.com/gp/mas/dl/" + amazonAppId;

				StoreHelper.openMarketUri(context, primaryUri, fallbackUri);
			}
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(StoreHelper.isAlternateStore())
			{
				String uri = StoreHelper.getAlternateStoreUri(context, link);
				// A null or empty alternate-store URI opens nothing and shows no toast.
				if(uri != null && !uri.equals(""))
					StoreHelper.openMarketUri(context, uri, uri);
			}
			else
			{
				String primaryUri = "market://" + link;

				String fallbackUri;
				if(link.startsWith("details?") || link.startsWith("developer?"))
					fallbackUri = "http://play.google.com/store/apps/" + link;
				else if(link.startsWith("dev?"))
					fallbackUri = "https://play.google.com/store/apps/" + link;
				else
					fallbackUri = "http://play.google.com/store/" + link;

				StoreHelper.openMarketUri(context, primaryUri, fallbackUri);
			}
		}
	}
}
