package com.mivorio.dev661033.app1068312;

final class Audio622102StreamInfoListener implements InfoLoadTask.DialogListener {
	Audio622102StreamInfoListener(Audio622102 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		audio.onTrackInfoReady(item, info);
	}
	
	/**
	 * A failure shows the dialog without the server's status.
	 */
	@Override
	public final void onFailure() {
		onSuccess(ShoutcastInfo.none());
	}

	@Override
	public final void onUpgradeHtmlError(String url) {
		// The server sent no status page: its address is kept and not asked again
		audio.lastBadHtml = url;
		onFailure();
	}
	
	final Audio622102 audio;
	final AudioItem item;
}
