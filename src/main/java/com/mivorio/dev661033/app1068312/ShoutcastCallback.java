package com.mivorio.dev661033.app1068312;

/**
 * Provide callback to dialogs requesting shoutcast data.
 */
final class ShoutcastCallback implements InfoLoadTask.DialogListener {
	final Audio621619 audio;
    final AudioItem item;

	ShoutcastCallback(Audio621619 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onUpgradeHtmlError(String url) {
		// The address is not asked again; the dialog opens without the server's status.
		audio.lastBadHtml = url;
		onFailure();
	}

	@Override
	public final void onFailure() {
		audio.onTrackInfoLoaded(item, ShoutcastInfo.none());
	}
}
