package com.mivorio.dev661033.app1068312;

/**
 * Dialog listener bound to one audio item.
 */
final class Audio622031StreamInfoListener implements InfoLoadTask.DialogListener
{
    final AudioItem item;
    final Audio622031 audio;

    Audio622031StreamInfoListener(Audio622031 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onUpgradeHtmlError(String message)
    {
        // Called for a server that sent no status page: its address becomes the last bad one.
        audio.lastBadHtml = message;
        onFailure();
    }

    @Override
    public final void onSuccess(ShoutcastInfo info)
    {
        audio.onTrackInfoReady(item, info);
    }

    @Override
    public final void onFailure()
    {
        onSuccess(ShoutcastInfo.none());
    }
}
