package com.mivorio.dev661033.app1068312;

final class Audio622031$17
    implements TrackInfoListener
{

    final AudioItem val$item;
    final Audio622031 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio622031.access$4500(this$0);
        // Title and artwork always come from the item. Artist, album and year come from trackinfo
        // when present, otherwise they are cleared to empty strings.
        this$0.mCurTrackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.mCurTrackArtist = trackinfo.artist;
            this$0.mCurTrackAlbum = trackinfo.album;
            this$0.mCurTrackYear = trackinfo.year;
        } else
        {
            this$0.mCurTrackArtist = "";
            this$0.mCurTrackAlbum = "";
            this$0.mCurTrackYear = "";
        }
        // Lyrics are reset for every new track.
        this$0.mCurTrackLyrics = "";
        this$0.mCurTrackArtworkURL = val$item.artworkUrl;
        Audio622031.access$4300(this$0);
        this$0.mFirstInfoDisplay = true;
        Audio622031.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audio622031$17(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }
}
