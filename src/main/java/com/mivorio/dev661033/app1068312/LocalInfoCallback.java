package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Shows Audio620782's track-info dialog with the tags read from a file or an asset; a missing tag
 * falls back to the track's own text. When the tags cannot be read, the progress dialog closes
 * with a toast. A destroyed screen drops the result.
 */
final class LocalInfoCallback implements InfoLoadTask.DialogListener {
    private final WeakReference<Audio620782> activityRef;
    private final AudioItem item;

    LocalInfoCallback(Audio620782 activity, AudioItem item) {
        this.activityRef = new WeakReference<Audio620782>(activity);
        this.item = item;
    }

    @Override
    public void onSuccess(ShoutcastInfo info) {
        Audio620782 activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.infoTask = null;
        activity.gettingTrackInfo = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = firstOf(info.getSongTitle(), item.title);
        activity.trackInfoArtist = firstOf(info.artist, item.artist);
        activity.trackInfoAlbum = firstOf(info.album, item.album);
        activity.trackInfoYear = firstOf(info.year, item.year);
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    @Override
    public void onFailure() {
        Audio620782 activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.infoTask = null;
        activity.gettingTrackInfo = null;
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpgradeHtmlError(String url) {
        onFailure();
    }

    /** The trimmed tag, or the fallback where the tag is empty. */
    static String firstOf(String tag, String fallback) {
        return (tag != null && tag.trim().length() > 0) ? tag.trim() : fallback;
    }
}
