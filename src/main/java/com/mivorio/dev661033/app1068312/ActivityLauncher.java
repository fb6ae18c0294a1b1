package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen of this app from its class name relative to the package. */
public class ActivityLauncher {
    public static void launch(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        activity.startActivity(intent);
    }
}
