package com.mivorio.dev661033.app1068312;

final class AudioDialogListener implements InfoLoadTask.DialogListener {
  final Audio621624 outer;
  final AudioItem item;

  AudioDialogListener(Audio621624 a, AudioItem i) {
    outer = a;
    item = i;
  }

  @Override
  public final void onSuccess(ShoutcastInfo info2) {
    outer.onTrackInfo2Loaded(item, info2);
  }

  @Override
  public final void onUpgradeHtmlError(String s) {
    // The server sent no status page: its address is kept, so it is not asked again.
    outer.errorMessage = s;
    onFailure();
  }

  @Override
  public final void onFailure() {
    onSuccess(ShoutcastInfo.none());
  }
}
