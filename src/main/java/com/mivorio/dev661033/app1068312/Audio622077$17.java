package com.mivorio.dev661033.app1068312;

final class Audio622077$17
    implements TrackInfoListener
{

    final Audio622077 this$0;
    final AudioItem val$item;

    Audio622077$17(Audio622077 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio622077.resetTrackState(this$0);
        this$0.itemId = val$item.id;
        // A null result still opens dialog 2, with artist, album and genre blank.
        if(trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // The comment is always cleared, whatever the result.
        this$0.comment = "";
        this$0.itemExtra = val$item.extra;
        Audio622077.applyItemFields(this$0);
        this$0.infoLoaded = true;
        // Called after the fields are filled and infoLoaded is true, and before showDialog(2);
        // moving it changes what prepareDialog sees.
        Audio622077.prepareDialog(this$0);
        this$0.showDialog(2);
    }
}
