/*
 * Removes dialog 3 and shows a long toast; unlike TrackInfoCallback.onFailure, it leaves infoTask
 * and pendingItem unchanged.
 */
package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

/**
 * Task for displaying track info failure toast.
 */
final class TrackInfoFailure implements Runnable {
	final Audio621619 audio;

	TrackInfoFailure(Audio621619 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
