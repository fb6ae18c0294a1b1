package com.mivorio.dev661033.app1068312;

import android.content.Context;

/** The titles under which the dashboard lists its screens. */
public class ActivityNames {

    /** The title of the dashboard's screen at this index, or "" for an index it does not list. */
    public static String getActivityName(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex] : "";
    }
}
