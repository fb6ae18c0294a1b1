/*
 * Runnable that ends a track-info request on an Audio622077 activity with no fetched tags. It
 * removes the DIALOG_TRACK_INFO dialog, clears infoTask and pendingItem, takes the title and
 * description from the item, and then shows DIALOG_TRACK_INFO_DISPLAY.
 */
package com.mivorio.dev661033.app1068312;

final class Audio622077EmptyInfoTask
    implements Runnable
{

    final Audio622077 audio;
    final AudioItem item;

    Audio622077EmptyInfoTask(Audio622077 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same end state as the track info listener with a failed result.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio622077.DIALOG_TRACK_INFO);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and station text are set to empty strings rather than left as they
        // were, so nothing carries over from an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio622077.DIALOG_TRACK_INFO_DISPLAY);
    }
}
