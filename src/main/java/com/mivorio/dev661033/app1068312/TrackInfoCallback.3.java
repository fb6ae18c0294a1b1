package com.mivorio.dev661033.app1068312;

/**
 * Fills the activity's track fields from the loaded info, uses empty strings when info is null,
 * then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
  final Audio621624 outer;
  final AudioItem item;

  TrackInfoCallback(Audio621624 a, AudioItem i) {
    outer = a;
    item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dismiss the progress dialog
    outer.removeDialog(3);

    outer.stopGetTrackInfoWorker();
    outer.itemTitle = item.title;
    if (info != null) {
      outer.trackTitle = info.title;
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
    }
    else {
      outer.trackTitle = "";
      outer.trackArtist = "";
      outer.trackAlbum = "";
    }
    outer.trackExtra = "";
    outer.itemUrl = item.url;
    outer.updateInfoPlaying();
    outer.infoLoaded = true;
    outer.updatePropertiesTable();
    // Show the track info dialog
    outer.showDialog(2);
  }
}
