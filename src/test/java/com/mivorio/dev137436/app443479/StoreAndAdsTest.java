/*
 * Checks the store link classes and the interstitial helpers against the Robolectric application,
 * without opening a screen. A Market class opens its link through runIntent. When a ResolveInfo is
 * registered for the market URI, that URI opens. With none registered, a web address opens
 * instead, and StoreHelper.store picks the store. The interstitial tests count how often a
 * callback runs under each AdDisplayTiming. The last test sends STATE_CHANGED broadcasts to the
 * receiver that InterstitialHelperBase registers and reads the static fields it keeps.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void googlePlay() {
        // The field is static, so it must be reset before each test. null gives the default store
        // links checked by the first two tests.
        StoreHelper.store = null;
    }

    private String opened() {
        // Takes the next started activity from the shadow application and consumes it, so each
        // call sees the following one.
        return shadowOf(app).getNextStartedActivity().getData().toString();
    }

    /**
     * Registers a package that handles VIEW for uri, so the intent resolves to an activity.
     */
    private void appTakes(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "StoreActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void aStoreLinkOpensInTheStoreApp() {
        appTakes("market://details?id=com.mivorio.dev137436.app443479");
        new Market44186().runIntent(app);

        assertEquals("market://details?id=com.mivorio.dev137436.app443479", opened());
    }

    @Test
    public void eachLinkFormHasItsWebFallback() {
        new Market44186().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app443479", opened());
        new Market44187().runIntent(app);
        assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705", opened());
        new Market79526().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", opened());
    }

    @Test
    public void theAmazonStoreTakesAppIdsOnly() {
        StoreHelper.store = "amazon";

        new Market44186().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev137436.app443479", opened());
        new Market79526().runIntent(app);
        // The developer-name link has no Amazon form, so nothing starts and a toast says the link
        // cannot be opened.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** An interstitial that shows, or fails to, as the test says. */
    private static final class TestInterstitial extends NoAdInterstitialHelper {
        private final boolean shows;

        TestInterstitial(AdDisplayTiming timing, boolean shows) {
            super(timing);
            this.shows = shows;
        }

        @Override
        protected boolean showAd(Activity activity) {
            // The flag given to the constructor stands for whether the ad showed.
            return shows;
        }
    }

    @Test
    public void theActionRunsOnceWhenItsTimingSays() {
        List<String> runs = new ArrayList<>();
        Runnable action = () -> runs.add("ran");

        // The base helper with RUN_ON_CLOSED runs the action at once. RUN_BEFORE_SHOWING runs it
        // even when the ad fails to show, and RUN_AFTER_SHOWING runs it after a successful show.
        new NoAdInterstitialHelper(AdDisplayTiming.RUN_ON_CLOSED).showWithCallback(null, action);
        assertEquals(1, runs.size());
        new TestInterstitial(AdDisplayTiming.RUN_BEFORE_SHOWING, false).showWithCallback(null, action);
        assertEquals(2, runs.size());
        new TestInterstitial(AdDisplayTiming.RUN_AFTER_SHOWING, true).showWithCallback(null, action);
        assertEquals(3, runs.size());

        TestInterstitial onClosed = new TestInterstitial(AdDisplayTiming.RUN_ON_CLOSED, true);
        onClosed.showWithCallback(null, action);
        // With RUN_ON_CLOSED, a failure does not run the action, and two closes still run it only
        // once.
        onClosed.onAdFailed();
        assertEquals(3, runs.size());
        onClosed.onAdClosed();
        onClosed.onAdClosed();
        assertEquals(4, runs.size());

        TestInterstitial onFailed = new TestInterstitial(AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED, true);
        onFailed.showWithCallback(null, action);
        // RUN_ON_CLOSED_OR_FAILED runs the action when the ad fails.
        onFailed.onAdFailed();
        assertEquals(5, runs.size());
    }

    /**
     * Sends a STATE_CHANGED broadcast with state Paused and the given item, then idles the main
     * looper so the registered receiver handles it.
     */
    private void paused(AudioItem item) {
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app443479.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app443479.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev137436.app443479.extra.CURRENT_ITEM", item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theReceiverKeepsTheItemPausedWhileItWaits() {
        AudioItem.AudioItemBuilder first = new AudioItem.AudioItemBuilder();
        first.url = "http://localhost:8000/stream";
        AudioItem.AudioItemBuilder second = new AudioItem.AudioItemBuilder();
        second.url = "http://localhost:8001/stream";
        InterstitialHelperBase.registerReceiver(app);

        // While awaitingCurrentItem is false, the receiver stores nothing. Once it is set, the
        // next Paused item is kept and the flag is cleared, and a later item does not replace the
        // kept one.
        paused(first.build());
        assertNull(InterstitialHelperBase.currentAudioItem);
        InterstitialHelperBase.awaitingCurrentItem = true;
        paused(first.build());
        assertEquals(first.build(), InterstitialHelperBase.currentAudioItem);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        paused(second.build());
        assertEquals(first.build(), InterstitialHelperBase.currentAudioItem);
        // Pairs with the registerReceiver call at the start of the test.
        InterstitialHelperBase.unregisterReceiver(app);
    }
}
