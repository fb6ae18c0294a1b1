package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class Audio622031$19
    implements Runnable
{

    final Audio622031 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622031$19(Audio622031 audio622031)
    {
        this$0 = audio622031;
    }
}
