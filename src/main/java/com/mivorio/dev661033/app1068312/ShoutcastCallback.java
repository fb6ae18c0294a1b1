package com.mivorio.dev661033.app1068312;

/**
 * Provide callback to dialogs requesting shoutcast data.
 */
final class ShoutcastCallback implements ShoutcastInfoRequest.DialogListener {
	final Audio621619 audio;
    final AudioItem item;

	ShoutcastCallback(Audio621619 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onShoutcastError(String bad, int retryType) {
		// Only these two retry types keep the bad text; all other errors are ignored here.
		if (retryType == -3 || retryType == -1) {
			audio.lastBadHtml = bad;
		}
	}
}
