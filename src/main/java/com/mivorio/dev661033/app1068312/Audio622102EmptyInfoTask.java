/*
 * Fills Audio622102's track info for an item without fetched info. It clears the pending task and
 * item, takes the title and description from the item and blanks the other fields, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app1068312;

final class Audio622102EmptyInfoTask implements Runnable {
	Audio622102EmptyInfoTask(Audio622102 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		
		audio.trackTitle = item.title;
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
	
	final Audio622102 audio;
	final AudioItem item;
}
