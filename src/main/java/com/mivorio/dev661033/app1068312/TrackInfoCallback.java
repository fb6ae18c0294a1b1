/*
 * Receives the outcome of an InfoLoadTask for one AudioItem and updates state on Audio621619. On
 * success it removes dialog 3, clears the pending task and item, fills the track-info fields from
 * the item and the result, and shows dialog 2. On failure, or on an HTML upgrade error whose URL
 * is kept in lastBadHtml, it only clears the task and item and removes dialog 3.
 */
package com.mivorio.dev661033.app1068312;

/**
 * Provide callback to dialogs requesting track info.
 */
final class TrackInfoCallback implements InfoLoadTask.DialogListener {
	final Audio621619 audio;
    final AudioItem item;

	TrackInfoCallback(Audio621619 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onSuccess(ShoutcastInfo result) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings, so the track-info fields never hold null from this
		// path.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// showDialog(2) copies the fields into the dialog, which opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	@Override
	public final void onFailure() {
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.removeDialog(3);
	}

	@Override
	public final void onUpgradeHtmlError(String url) {
		audio.lastBadHtml = url;
		onFailure();
	}
}
