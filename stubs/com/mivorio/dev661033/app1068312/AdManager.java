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
}
