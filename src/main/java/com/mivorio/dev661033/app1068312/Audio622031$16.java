package com.mivorio.dev661033.app1068312;

/**
 * Dialog listener bound to one audio item.
 */
final class Audio622031$16 implements InfoLoadTask.DialogListener
{
    final AudioItem val$item;
    final Audio622031 this$0;

    Audio622031$16(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }

    @Override
    public final void onUpgradeHtmlError(String message)
    {
        // Called for a server that sent no status page: its address becomes the last bad one.
        this$0.lastBadHtml = message;
        onFailure();
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        this$0.onTrackInfoReady(val$item, shoutcastinfo);
    }

    @Override
    public final void onFailure()
    {
        onSuccess(ShoutcastInfo.none());
    }
}
