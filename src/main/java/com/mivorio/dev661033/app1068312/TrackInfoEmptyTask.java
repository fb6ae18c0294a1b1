/*
 * Makes the same state changes as TrackInfoCallback.onSuccess with a null result: it clears the
 * pending task and item, removes dialog 3, and shows dialog 2 with only the item's title and
 * description filled in.
 */
package com.mivorio.dev661033.app1068312;

/**
 * Task for displaying empty track info dialog.
 */
final class TrackInfoEmptyTask implements Runnable {
	final Audio621619 audio;
    final AudioItem item;

	TrackInfoEmptyTask(Audio621619 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
