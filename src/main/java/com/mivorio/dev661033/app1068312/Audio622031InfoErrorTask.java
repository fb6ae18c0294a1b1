/*
 * Runnable that removes dialog 3 from its Audio622031 activity and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class Audio622031InfoErrorTask
    implements Runnable
{

    final Audio622031 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622031InfoErrorTask(Audio622031 audio)
    {
        this.audio = audio;
    }
}
