package com.mivorio.dev661033.app1068312;

final class TrackInfoDialogListener implements InfoLoadTask.DialogListener
{
	final Audio621621 owner;
	final AudioItem audioItem;
	TrackInfoDialogListener(final Audio621621 owner,	
				final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onSuccess(ShoutcastInfo info) {
		// Forwards the stream's info together with the item it belongs to.
		owner.onTrackInfoReady(audioItem, info);
	}
	@Override
	public final void onUpgradeHtmlError(String url) {
		// The server sent no status page: its address is kept, so it is not asked again.
		owner.lastBadHtml = url;
		onFailure();
	}
	@Override
	public final void onFailure() {
		onSuccess(ShoutcastInfo.none());
	}
}
