/*
 * Base for interstitial ad helpers, and holder of static audio state filled by a shared broadcast
 * receiver. showWithCallback stores a pending action and runs it at the point chosen by
 * getRunTiming: before showing, after showing, or later from onAdClosed or onAdFailed. After each
 * such run it refreshes AdBanner.
 */
package com.mivorio.dev137436.app443479;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * The audio fields are static and shared by every helper instance. They are written by
     * AudioServiceReceiver on the main thread.
     */
    static Context appContext;
    private static AudioServiceReceiver audioReceiver;
    static AudioItem currentAudioItem;
    static boolean audioPaused;
    static boolean awaitingCurrentItem;
    private Runnable pendingAction;

    static void registerReceiver(final Context context) {
        // The single receiver is registered only once; later calls do nothing until
        // unregisterReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443479.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(final Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onPrepare() {
    }

    protected abstract boolean showAd(final Activity activity);
    protected abstract AdDisplayTiming getRunTiming();
    protected abstract void loadAd();
    protected abstract boolean isReady(final Activity activity);
    protected abstract boolean isAdLoaded();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // The action is cleared after running, so it runs at most once per showWithCallback.
            pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        if (getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED
                || getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdBanner.refresh();
    }

    protected final void onAdFailed() {
        if (getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdBanner.refresh();
    }

    /**
     * Instance flag, true by default.
     */
    boolean enabled = true;

    public final boolean showWithCallback(final Activity activity, final Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // Under RUN_BEFORE_SHOWING, if showAd then returns false, the second runPendingAction
        // finds the action already cleared and does not run it again.
        if (getRunTiming() == AdDisplayTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdBanner.refresh();
        }
        final boolean showed = showAd(activity);
        // A failed show runs the action immediately whatever the timing, so RUN_ON_CLOSED callers
        // are not left waiting for a close that never comes.
        if (!showed
            || getRunTiming() == AdDisplayTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdBanner.refresh();
        }
        return showed;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (!"com.mivorio.dev137436.app443479.broadcast.STATE_CHANGED".equals(action)) {
                return;
            }

            final String state = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.STATE");
            // The STATE extra must name a PlaybackState constant, since valueOf rejects any other
            // string.
            final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
                case Paused:
                    // Only the first Paused broadcast after awaitingCurrentItem is set stores the
                    // current item; the flag is then cleared.
                    if (awaitingCurrentItem) {
                        currentAudioItem = intent.getParcelableExtra(
                                "com.mivorio.dev137436.app443479.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
