package com.mivorio.dev661033.app1068312;

final class Audio622077$16
    implements InfoLoadTask.DialogListener
{

    final Audio622077 this$0;
    final AudioItem val$item;

    Audio622077$16(Audio622077 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo trackinfo)
    {
        this$0.onTrackInfoLoaded(val$item, trackinfo);
    }

    @Override
    public final void onFailure()
    {
        onSuccess(ShoutcastInfo.none());
    }

    @Override
    public final void onUpgradeHtmlError(String s)
    {
        // The server sent no status page: the address is not asked again.
        this$0.lastBadHtml = s;
        onFailure();
    }
}
