package com.mivorio.dev661033.app1068312;

final class Audio622077$16
    implements AudioDialogs.DialogListener
{

    final Audio622077 this$0;
    final AudioItem val$item;

    Audio622077$16(Audio622077 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        Audio622077.applyTrackInfo(this$0, val$item, trackinfo);
    }

    @Override
    public final void onDialogError(String s, int i)
    {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
