/*
 * Picks store behaviour from the static store field, which every check reads. It builds URIs that
 * openUri hands to an ACTION_VIEW intent started in a new task. When no app handles the store URI,
 * the same kind of intent is tried with the fallback URL.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: which app store this build is for, the Amazon and alternate-store forms of a Google Play
 * sublink, and opening a store URI with a web fallback.
 */
final class StoreUtils {

    enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

    /**
     * The store this build is for: Google Play unless changed here.
     */
    static Store store = Store.GOOGLE_PLAY;

    private StoreUtils() {
    }

    static boolean isAmazonStore() {
        return store == Store.AMAZON;
    }

    static boolean isAlternateStore() {
        return store == Store.ALTERNATE;
    }

    /**
     * "details?id=PKG" gives "android?p=PKG", "developer?id=NAME" and "search?q=TEXT" give a search,
     * "android?s=…". Any other sublink, such as a numeric "dev?id=", has no Amazon form and gives "".
     */
    static String getAmazonQuery(String sublink) {
        // The prefix tests are exact and case-sensitive, and the text after the prefix is copied
        // unchanged, with no URL decoding; sublink must not be null.
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        } else if (sublink.startsWith("developer?id=")) {
            return "android?s=" + sublink.substring("developer?id=".length());
        } else if (sublink.startsWith("search?q=")) {
            return "android?s=" + sublink.substring("search?q=".length());
        }
        return "";
    }

    /**
     * The string resource alternate_store_uri is a format that takes the sublink; it is empty in an app
     * that has no alternate store, and so is the result.
     */
    static String getAlternateStoreUri(Context context, String sublink) {
        return String.format(context.getString(R.string.alternate_store_uri), sublink);
    }

    static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            // If the fallback also has no handler, its ActivityNotFoundException reaches the
            // caller.
            view(context, fallbackUrl);
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity,
        // such as a service or the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
