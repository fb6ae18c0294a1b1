package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets every caller go
 * on at once.
 */
public class AdManager {
    /** Would fill the slot with a content ad; the slot stays empty. */
    public static void loadContentAd(Activity activity, ViewGroup slot) {
    }

    /** Would reload the ads of a screen that comes back to the front. */
    public static void refresh() {
    }

    /** Would show a full-screen ad first; the follow-up runs at once. */
    public static void showInterstitial(Activity activity, Runnable followUp) {
        followUp.run();
    }

    /** Would pause the ads of a screen that has stopped. */
    public static void onStop(Activity activity) {
    }
}
