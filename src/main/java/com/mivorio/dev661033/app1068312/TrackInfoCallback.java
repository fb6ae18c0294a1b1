package com.mivorio.dev661033.app1068312;

/**
 * Provide callback to dialogs requesting track info.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio621619 audio;
    final AudioItem item;

	TrackInfoCallback(Audio621619 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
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
		// Every field must be assigned before this call, which copies them into the dialog.
		audio.fillTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.updateUiState();
		audio.showDialog(2);
	}
}
