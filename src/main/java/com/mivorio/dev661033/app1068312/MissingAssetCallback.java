package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Posted by Audio620782 when a track's asset cannot be opened: closes the progress dialog and says so. */
final class MissingAssetCallback implements Runnable {
    private final WeakReference<Audio620782> activityRef;
    private final AudioItem item;

    MissingAssetCallback(Audio620782 activity, AudioItem item) {
        this.activityRef = new WeakReference<Audio620782>(activity);
        this.item = item;
    }

    @Override
    public void run() {
        Audio620782 activity = activityRef.get();
        if (activity != null) {
            activity.removeDialog(3);
            Toast.makeText(activity, activity.getString(R.string.error_missing_asset, item.uri), Toast.LENGTH_LONG).show();
        }
    }
}
