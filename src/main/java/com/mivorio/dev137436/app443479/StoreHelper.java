package com.mivorio.dev137436.app443479;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links for the store the build is for: the string resource store_name, "google"
 * for Google Play, "amazon" for the Amazon store, or an alternate store's web address that links
 * are appended to.
 */
final class StoreHelper {
    static String store;

    private StoreHelper() {
    }

    private static String store() {
        if (store == null) {
            store = ActivityThread.currentApplication().getString(R.string.store_name);
        }

        return store;
    }

    static boolean isAmazonStore() {
        return "amazon".equals(store());
    }

    static boolean isAlternateStore() {
        return !isAmazonStore() && !"google".equals(store());
    }

    /** The app id of a details?id= link, or "" for links that name no app. */
    static String getAmazonAppId(String link) {
        return link.startsWith("details?id=") ? link.substring("details?id=".length()) : "";
    }

    static String getAlternateStoreUri(Context context, String link) {
        return store() + link;
    }

    /** Opens uri, or fallback when no app takes uri. */
    static void openMarketUri(Context context, String uri, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallback));
        }

        context.startActivity(intent);
    }
}
