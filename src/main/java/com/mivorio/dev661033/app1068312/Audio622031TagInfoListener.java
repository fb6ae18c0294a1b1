package com.mivorio.dev661033.app1068312;

final class Audio622031TagInfoListener
    implements InfoLoadTask.DialogListener
{

    final AudioItem item;
    final Audio622031 audio;

    @Override
    public final void onSuccess(ShoutcastInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        // Title and description always come from the item. Artist, album and year come from trackinfo
        // when present, otherwise they are cleared to empty strings.
        audio.trackTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The stream section is reset for every new track.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Tags that can't be read show the dialog with artist, album and year cleared.
     */
    @Override
    public final void onFailure()
    {
        onSuccess(null);
    }

    @Override
    public final void onUpgradeHtmlError(String url)
    {
        onFailure();
    }

    Audio622031TagInfoListener(Audio622031 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
