package com.mivorio.dev661033.app1068312;

/**
 * Shows dialog 2 with empty track fields. Like TrackInfoCallback, it refreshes the properties
 * table after setting the fields.
 */
final class ResetTrackInfoTask implements Runnable {
  final Audio621624 outer;
  final AudioItem item;

  ResetTrackInfoTask(Audio621624 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dismiss the progress dialog
    outer.removeDialog(Audio621624.DIALOG_TRACK_INFO);
    outer.stopGetTrackInfoWorker();

    outer.itemTitle = item.title;
    outer.trackTitle = "";
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackExtra = "";
    outer.itemUrl = item.uri;
    outer.resetTrackInfoScroll();
    outer.infoLoaded = true;
    outer.updatePropertiesTable();
    // Show the track info dialog
    outer.showDialog(Audio621624.DIALOG_TRACK_INFO_DISPLAY);
  }
}
