package com.mivorio.dev661033.app1068312;

import java.lang.ref.WeakReference;

/** Posted by Audio620782 when the track-info dialog opens with no track to look up: closes it. */
final class MissingItemCallback implements Runnable {
    private final WeakReference<Audio620782> activityRef;

    MissingItemCallback(Audio620782 activity) {
        this.activityRef = new WeakReference<Audio620782>(activity);
    }

    @Override
    public void run() {
        Audio620782 activity = activityRef.get();
        if (activity != null) {
            activity.removeDialog(3);
        }
    }
}
