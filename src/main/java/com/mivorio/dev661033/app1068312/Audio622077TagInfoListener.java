/*
 * Info-load callback for one Audio622077 activity and audio item that always ends by showing
 * DIALOG_TRACK_INFO_DISPLAY. onSuccess removes DIALOG_TRACK_INFO, clears infoTask and pendingItem,
 * takes title and description from the item, and takes artist, album and year from the result.
 * onFailure and onUpgradeHtmlError both route to onSuccess(null), which blanks those three fields.
 */
package com.mivorio.dev661033.app1068312;

final class Audio622077TagInfoListener
    implements InfoLoadTask.DialogListener
{

    final Audio622077 audio;
    final AudioItem item;

    Audio622077TagInfoListener(Audio622077 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo info)
    {
        audio.removeDialog(Audio622077.DIALOG_TRACK_INFO);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A failure still opens dialog 2, with artist, album and year blank.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The station details are always cleared, whatever the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio622077.DIALOG_TRACK_INFO_DISPLAY);
    }

    @Override
    public final void onFailure()
    {
        // Passing null rather than ShoutcastInfo.none() selects the branch that sets artist, album
        // and year to empty strings.
        onSuccess(null);
    }

    @Override
    public final void onUpgradeHtmlError(String url)
    {
        onFailure();
    }
}
