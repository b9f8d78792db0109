/*
 * Checks where Googleplay_1598429630_2e994d06b7.runIntent sends the user for each
 * StoreUtils.Store. Robolectric is told to start only activities that a registered filter matches,
 * so adding a VIEW handler for a scheme decides between the store's own URI and a web fallback.
 * nextViewed() reads the data URI of the next started activity, or null if none started.
 * withStrings() swaps two resource strings to vary the sublink and the alternate URI, and tearDown
 * restores the static store to GOOGLE_PLAY.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only what a handler is registered for can be viewed.
        shadowOf(app).checkActivities(true);
        // An http handler is always present, so the web fallbacks can open.
        handle("http");
    }

    @After
    public void tearDown() {
        // StoreUtils.store is static and set by tests, so it is reset after each test.
        StoreUtils.store = StoreUtils.Store.GOOGLE_PLAY;
    }

    private void handle(String scheme) {
        // The component only needs to be distinct for each scheme.
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String nextViewed() {
        android.content.Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** A context whose app resources give another sublink and alternate store URI format. */
    private Context withStrings(final String sublink, final String alternateUri) {
        final Resources base = app.getResources();
        // Only the two overridden ids change; every other string comes from the app's resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1598429630_2e994d06b7_sublink ? sublink
                        : id == R.string.alternate_store_uri ? alternateUri : base.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returns itself, so code that moves to the application context still sees the
                // replaced strings.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void googlePlayOpensMarketLinkOrWebFallback() {
        // No market handler is registered yet, so the http form opens.
        new Googleplay_1598429630_2e994d06b7().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Dalravik", nextViewed());

        // Once "market" is handled, the market URI wins over the web fallback.
        handle("market");
        new Googleplay_1598429630_2e994d06b7().runIntent(app);
        assertEquals("market://developer?id=Dalravik", nextViewed());

        new Googleplay_1598429630_2e994d06b7().runIntent(withStrings("dev?id=123", ""));
        assertEquals("market://dev?id=123", nextViewed());
    }

    @Test
    public void amazonOpensQueryOrToastsWhenThereIsNone() {
        StoreUtils.store = StoreUtils.Store.AMAZON;
        new Googleplay_1598429630_2e994d06b7().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?s=Dalravik", nextViewed());

        handle("amzn");
        new Googleplay_1598429630_2e994d06b7().runIntent(withStrings("details?id=com.example.song", ""));
        assertEquals("amzn://apps/android?p=com.example.song", nextViewed());

        // A sublink without "details?id=" opens nothing, even though amzn is handled, and shows
        // the toast instead.
        new Googleplay_1598429630_2e994d06b7().runIntent(withStrings("dev?id=123", ""));
        assertNull(nextViewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsUriOnlyWhereTheAppHasOne() {
        StoreUtils.store = StoreUtils.Store.ALTERNATE;
        new Googleplay_1598429630_2e994d06b7().runIntent(app);
        // Without an altstore handler nothing opens, and there is no http fallback.
        assertNull(nextViewed());

        handle("altstore");
        new Googleplay_1598429630_2e994d06b7().runIntent(withStrings("developer?id=Dalravik", "altstore://%s"));
        assertEquals("altstore://developer?id=Dalravik", nextViewed());
    }
}
