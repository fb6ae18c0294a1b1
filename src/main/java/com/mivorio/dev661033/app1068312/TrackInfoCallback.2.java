package com.mivorio.dev661033.app1068312;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio621621 owner;
	final AudioItem audioItem;
	TrackInfoCallback(	final Audio621621 owner,	
						final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		Audio621621.access$4500(owner);
		owner.trackTitle = audioItem.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album; 	
			owner.trackGenre = info.genre; 	
		}
		else
		{
			owner.trackArtist = ""; 
			owner.trackAlbum = ""; 	
			owner.trackGenre = ""; 			
		}
		// The comment is always reset, whether or not info arrived.
		owner.trackComment = "";
		owner.trackDescription = audioItem.description;	
		Audio621621.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio621621.access$4700(owner);
		owner.showDialog(2);
	}
}
