package com.mivorio.dev661033.app1068312;

final class Audio622102$17 implements TrackInfoListener {
	Audio622102$17(Audio622102 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		Audio622102.access$4500(audio);
		// Title and description always come from the item, never from the fetched info.
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackAlbum = info.album;
	        audio.trackArtist = info.artist;
	        audio.trackGenre = info.genre;
		} else {
			// Missing info blanks these fields so values from an earlier track are not shown.
			audio.trackAlbum = "";
	        audio.trackArtist = "";
	        audio.trackGenre = "";
	        
		}
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio622102.access$4300(audio);
        audio.hasTrackInfo = true;
        Audio622102.access$4700(audio);
        // Dialog 2 is shown only after hasTrackInfo is set and dialog 3 is removed.
        audio.showDialog(2);
	}
	
	final Audio622102 audio;
	final AudioItem item;
}
