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
     * Same end state as the track info listener with a null result, except that prepareDialog runs
     * before itemId and the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622077.resetTrackState(this$0);
        Audio622077.prepareDialog(this$0);
        this$0.itemId = val$item.id;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.itemExtra = val$item.extra;
        Audio622077.applyItemFields(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
