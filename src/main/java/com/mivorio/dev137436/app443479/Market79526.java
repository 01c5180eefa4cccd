/*
 * Sends the user to the store entry named by the string resource Market79526_sublink, choosing
 * between Amazon, an alternate store and Google Play through StoreHelper. The Amazon and Play
 * branches pass StoreHelper.openMarketUri an app URI plus a web URL to fall back on.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.widget.Toast;

public class Market79526
{
	public void runIntent(Context context)
	{
		String link = context.getApplicationContext().getResources().getString(R.string.Market79526_sublink);

		if(StoreHelper.isAmazonStore())
		{
			// Amazon links take only the app id
			String amazonAppId = StoreHelper.getAmazonAppId(link); 
			
			// When no Amazon app id can be taken from the link, a toast is shown and no URI is
			// opened.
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
				// The alternate store gets the same URI as primary and fallback, and a null or
				// empty one is skipped without a message.
				if(uri != null && !uri.equals(""))
					StoreHelper.openMarketUri(context, uri, uri);
			}
			else
			{
				String primaryUri = "market://" + link;

				String fallbackUri;
				// "dev?" links use https under /store/apps/, while "details?" and "developer?"
				// links use http there.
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
