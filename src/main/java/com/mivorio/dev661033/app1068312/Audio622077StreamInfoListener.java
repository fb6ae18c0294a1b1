/*
 * Info-load callback tied to one Audio622077 activity and one audio item. Every outcome ends in
 * the activity's onTrackInfoLoaded: a failure passes ShoutcastInfo.none(), and a missing status
 * page first records the url in lastBadHtml.
 */
package com.mivorio.dev661033.app1068312;

final class Audio622077StreamInfoListener
    implements InfoLoadTask.DialogListener
{

    final Audio622077 audio;
    final AudioItem item;

    Audio622077StreamInfoListener(Audio622077 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo info)
    {
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onFailure()
    {
        onSuccess(ShoutcastInfo.none());
    }

    @Override
    public final void onUpgradeHtmlError(String url)
    {
        // The server sent no status page: the address is not asked again.
        audio.lastBadHtml = url;
        onFailure();
    }
}
