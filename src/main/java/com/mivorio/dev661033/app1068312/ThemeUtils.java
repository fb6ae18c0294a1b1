package com.mivorio.dev661033.app1068312;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/** Reads the themes of this app's screens. */
public class ThemeUtils {
    private static Context appContext;

    /** The theme of a screen of this app named relative to the package; 0 when it has none. */
    public static int getActivityTheme(Context context, String className) {
        appContext = context.getApplicationContext();
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
            return context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The layout that a theme names for an app-bar attribute, or 0. */
    public static int getAppBarStyle(int themeId, int attrId) {
        TypedArray a = appContext.getTheme().obtainStyledAttributes(themeId, new int[]{attrId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }
}
