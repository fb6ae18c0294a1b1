package com.mivorio.dev661033.app1068312;

final class Audio622031$18
    implements Runnable
{

    final AudioItem val$item;
    final Audio622031 this$0;

    /**
     * Same display as when track info arrives, but with artist, album, year and stream info always
     * cleared. Only the title and description come from the item.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622031$18(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }
}
