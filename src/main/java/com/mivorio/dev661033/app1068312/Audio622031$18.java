package com.mivorio.dev661033.app1068312;

final class Audio622031$18
    implements Runnable
{

    final AudioItem val$item;
    final Audio622031 this$0;

    /**
     * Same display as when track info arrives, but with artist, album, year and lyrics always
     * cleared. Only the title and artwork come from the item.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622031.access$4500(this$0);
        Audio622031.access$4700(this$0);
        this$0.mCurTrackTitle = val$item.title;
        this$0.mCurTrackArtist = "";
        this$0.mCurTrackAlbum = "";
        this$0.mCurTrackYear = "";
        this$0.mCurTrackLyrics = "";
        this$0.mCurTrackArtworkURL = val$item.artworkUrl;
        Audio622031.access$4300(this$0);
        this$0.mFirstInfoDisplay = true;
        this$0.showDialog(2);
    }

    Audio622031$18(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }
}
