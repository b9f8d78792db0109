/*
 * Opens the store listing named by the sublink string resource, choosing the Amazon store, an
 * alternate store or Google Play from StoreUtils checks, and hands StoreUtils.openUri both an app
 * URI and a web URL built for that store.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1598429630_2e994d06b7 {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1598429630_2e994d06b7_sublink);

        if (StoreUtils.isAmazonStore()) {
            // An empty package query shows a toast instead of opening anything.
            String appPackage = StoreUtils.getAmazonQuery(sublink);

            if (appPackage.length() > 0) {
                String amazonUri = "amzn://apps/" + appPackage;
                String amazonUrl = "http://www.amazon.com/gp/mas/dl/" + appPackage;
                StoreUtils.openUri(context, amazonUri, amazonUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreUtils.isAlternateStore()) {
            String storeUri = StoreUtils.getAlternateStoreUri(context, sublink);

            // A null or empty alternate-store URI does nothing at all, without a toast.
            if (storeUri != null && !storeUri.equals("")) {
                StoreUtils.openUri(context, storeUri, storeUri);
            }
        } else {
            // details? and developer? sublinks get apps/ inserted into the web path, dev? switches
            // the web URL to the https apps path, and any other sublink is appended to the store
            // path unchanged; for example, details?id=x becomes store/apps/details?id=x on the
            // web.
            String marketUri = "market://" + sublink;
            String marketUrl = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                marketUrl = marketUrl + "apps/";
            } else if (sublink.startsWith("dev?")) {
                marketUrl = "https://play.google.com/store/apps/";
            }
            marketUrl = marketUrl + sublink;
            StoreUtils.openUri(context, marketUri, marketUrl);
        }
    }
}
