package com.mivorio.dev661033.app1068312;

import java.lang.ref.WeakReference;

/**
 * Shows Audio620782's track-info dialog for a live stream with its server's status; without a
 * status, with the track's own texts. An address whose server sent no status page is remembered
 * so that it is not asked again. A destroyed screen drops the result.
 */
final class RemoteInfoCallback implements InfoLoadTask.DialogListener {
    private final WeakReference<Audio620782> activityRef;
    private final AudioItem item;

    RemoteInfoCallback(Audio620782 activity, AudioItem item) {
        this.activityRef = new WeakReference<Audio620782>(activity);
        this.item = item;
    }

    @Override
    public void onSuccess(ShoutcastInfo info) {
        Audio620782 activity = activityRef.get();
        if (activity != null) {
            activity.showTrackInfo(item, info);
        }
    }

    @Override
    public void onFailure() {
        onSuccess(ShoutcastInfo.none());
    }

    @Override
    public void onUpgradeHtmlError(String url) {
        Audio620782 activity = activityRef.get();
        if (activity != null) {
            activity.lastBadHtml = url;
        }
        onFailure();
    }
}
