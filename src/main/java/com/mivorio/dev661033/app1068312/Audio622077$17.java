package com.mivorio.dev661033.app1068312;

final class Audio622077$17
    implements InfoLoadTask.DialogListener
{

    final Audio622077 this$0;
    final AudioItem val$item;

    Audio622077$17(Audio622077 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A failure still opens dialog 2, with artist, album and year blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The station details are always cleared, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    @Override
    public final void onFailure()
    {
        onSuccess(null);
    }

    @Override
    public final void onUpgradeHtmlError(String s)
    {
        onFailure();
    }
}
