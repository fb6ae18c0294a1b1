package com.mivorio.dev661033.app1068312;

final class Audio622031$17
    implements InfoLoadTask.DialogListener
{

    final AudioItem val$item;
    final Audio622031 this$0;

    @Override
    public final void onSuccess(ShoutcastInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        // Title and description always come from the item. Artist, album and year come from trackinfo
        // when present, otherwise they are cleared to empty strings.
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The stream section is reset for every new track.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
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

    Audio622031$17(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }
}
