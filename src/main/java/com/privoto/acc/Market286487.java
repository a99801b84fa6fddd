/*
 * Opens a store listing for the package or producer string held in a string resource, choosing how
 * to build the links from what MarketHelper reports about the device. Each branch hands
 * MarketHelper.openLinks two links.
 */
package com.privoto.acc;

import android.content.Context;
import android.widget.Toast;

public class Market286487 {
	public void runIntent(Context context) {
		String packageOrProducer = context.getApplicationContext().getResources().getString(R.string.Market286487_sublink);
		if (MarketHelper.isAmazonDevice()) {
			String id = MarketHelper.getAppId(packageOrProducer);
			// An empty app id shows a toast instead of opening anything.
			if (id.length() > 0)
				MarketHelper.openLinks(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
			    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();;
		} else if (MarketHelper.isSamsungDevice()) {
			String url = MarketHelper.resolveStoreLink(context, packageOrProducer);
			// A null or empty resolved link does nothing at all, with no toast.
			if (url != null && !url.equals(""))
		        MarketHelper.openLinks(context, url, url);
		} else {
	        String url = "market://" + packageOrProducer;
	        String webUrl;
	        // A prefix of details? or developer? goes under the apps path, and dev? does too but
	        // over https; any other string is appended to the store root.
	        if (packageOrProducer.startsWith("details?") || packageOrProducer.startsWith("developer?"))
	            webUrl = "http://play.google.com/store/apps/" + packageOrProducer;
	        else if (packageOrProducer.startsWith("dev?"))
	            webUrl = "https://play.google.com/store/apps/" + packageOrProducer;
	        else
	            webUrl = "http://play.google.com/store/" + packageOrProducer;
	
			MarketHelper.openLinks(context, url, webUrl);
		}
	}
}
