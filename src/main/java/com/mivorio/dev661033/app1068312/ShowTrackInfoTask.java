/*
 * Runnable that closes the owner's dialog 3 and stops its track-info worker. It then fills the
 * owner's track fields from the item's title and description, blanks the other fields, and shows
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app1068312;

final class ShowTrackInfoTask implements Runnable
{
	final Audio621621 owner;
	final AudioItem audioItem;
	ShowTrackInfoTask(final Audio621621 owner,	
						final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopGetTrackInfoWorker();
	    // Show info
			owner.trackTitle = audioItem.title;
			owner.trackArtist = ""; 
			owner.trackAlbum = ""; 	
			owner.trackGenre = ""; 	
			owner.trackComment = "";
			owner.trackDescription = audioItem.description;	
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
