/*
 * Runnable that removes the DIALOG_TRACK_INFO dialog from its Audio622077 activity and shows the
 * unable_to_get_track_info string as a long toast; no track fields change.
 */
package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class Audio622077InfoErrorTask
    implements Runnable
{

    final Audio622077 audio;

    Audio622077InfoErrorTask(Audio622077 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio622077.DIALOG_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
