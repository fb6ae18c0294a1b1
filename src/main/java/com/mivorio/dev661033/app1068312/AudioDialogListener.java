package com.mivorio.dev661033.app1068312;

final class AudioDialogListener implements TrackInfo2Loader.DialogListener {
  final Audio621624 outer;
  final AudioItem item;

  AudioDialogListener(Audio621624 a, AudioItem i) {
    outer = a;
    item = i;
  }

  @Override
  public final void onInfoLoaded(TrackInfo2 info2) {
    outer.onTrackInfo2Loaded(item, info2);
  }

  @Override
  public final void onError(String s, int errorCode) {
    // Only error codes -3 and -1 store the message on the activity; all other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      outer.errorMessage = s;
    }
  }
}
