/*
 * Receives the result of an InfoLoadTask for an item and hands it to Audio622102. The pending task
 * and item are cleared, album, artist and genre are filled in, and dialog 2 replaces dialog 3.
 * Failure and HTML-upgrade errors both call onSuccess with null.
 */
package com.mivorio.dev661033.app1068312;

final class Audio622102TagInfoListener implements InfoLoadTask.DialogListener {
	Audio622102TagInfoListener(Audio622102 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		// A null info, as sent on failure, leaves album, artist and genre empty instead of null.
		if (info != null) {
			audio.trackAlbum = info.album;
	        audio.trackArtist = info.artist;
	        audio.trackGenre = info.genre;
		} else {
			audio.trackAlbum = "";
	        audio.trackArtist = "";
	        audio.trackGenre = "";
	        
		}
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Dialog 2 is shown only after showingTrackInfo is set and dialog 3 is removed.
        audio.showDialog(2);
	}

	/** Tags that can't be read leave the fields blank. */
	@Override
	public final void onFailure() {
		onSuccess(null);
	}

	@Override
	public final void onUpgradeHtmlError(String url) {
		onFailure();
	}
	
	final Audio622102 audio;
	final AudioItem item;
}
