package com.mivorio.dev661033.app1068312;

/**
 * Dialog listener bound to one audio item.
 */
final class Audio622031$16 implements AudioDialogs.DialogListener
{
    final AudioItem val$item;
    final Audio622031 this$0;

    Audio622031$16(Audio622031 audio622031, AudioItem audioitem)
    {
        this$0 = audio622031;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message as the last error. Every other code is ignored.
        if (code == -3 || code == -1)
            this$0.mLastErrorMessage = message;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        Audio622031.access$2900(this$0, val$item, shoutcastinfo);
    }
}
