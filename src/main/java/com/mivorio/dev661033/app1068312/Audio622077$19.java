package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class Audio622077$19
    implements Runnable
{

    final Audio622077 this$0;

    Audio622077$19(Audio622077 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
