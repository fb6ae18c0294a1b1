package com.mivorio.dev661033.app1068312;

import android.content.Context;

/** The app's own name, as the screens put it into share texts. */
public class AppResources {

    /** The resource id of the application label, or 0 when the label is not a resource. */
    public static int getDefaultResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the given label resource; without one, the label the package manager shows. */
    public static String getAppName(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
