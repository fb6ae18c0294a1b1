package com.mivorio.dev661033.app1068312;

final class Audio622077$18
    implements Runnable
{

    final Audio622077 this$0;
    final AudioItem val$item;

    Audio622077$18(Audio622077 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Same end state as the track info listener with a failed result.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
