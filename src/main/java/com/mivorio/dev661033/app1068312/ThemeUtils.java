package com.mivorio.dev661033.app1068312;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

    /** The resource that a theme attribute of the context names (e.g. R.attr.toolbar_theme), or 0. */
    public static int getThemeResId(Context context, int attrId) {
        appContext = context.getApplicationContext();
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The style resource whose attributes the colour getters read; 0 when themeResId is no style. */
    public static int obtainThemeAttributes(Context context, int themeResId) {
        appContext = context.getApplicationContext();
        try {
            return "style".equals(context.getResources().getResourceTypeName(themeResId)) ? themeResId : 0;
        } catch (android.content.res.Resources.NotFoundException e) {
            return 0;
        }
    }

    /** The primary text colour that a style sets; white when it sets none. */
    public static int getPrimaryTextColor(int styleResId) {
        return getStyleColor(styleResId, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text colour that a style sets, or the fallback. */
    public static int getSecondaryTextColor(int styleResId, int fallback) {
        return getStyleColor(styleResId, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme (e.g. R.attr.colorPrimary); black when unset. */
    public static int getAttrColor(Context context, int attrId) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attrId});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    private static int getStyleColor(int styleResId, int attrId, int fallback) {
        if (styleResId == 0 || appContext == null) {
            return fallback;
        }
        TypedArray a = appContext.getTheme().obtainStyledAttributes(styleResId, new int[]{attrId});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
