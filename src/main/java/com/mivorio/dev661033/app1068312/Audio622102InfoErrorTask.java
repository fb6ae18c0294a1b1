/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the given
 * activity.
 */
package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class Audio622102InfoErrorTask implements Runnable {
	Audio622102InfoErrorTask(Audio622102 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio622102 audio;
}
