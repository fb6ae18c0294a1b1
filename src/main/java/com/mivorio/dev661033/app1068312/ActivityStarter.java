package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen when run, e.g. as the follow-up of an interstitial ad. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.startActivity(intent);
        }
    }
}
