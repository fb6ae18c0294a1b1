package com.mivorio.dev661033.app1068312;

final class AudioDialogListener implements InfoLoadTask.DialogListener {
  final Audio621624 outer;
  final AudioItem item;

  AudioDialogListener(Audio621624 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onSuccess(ShoutcastInfo info) {
    outer.onTrackInfoLoaded(item, info);
  }

  @Override
  public final void onUpgradeHtmlError(String url) {
    // The server sent no status page: its address is kept, so it is not asked again.
    outer.lastBadHtml = url;
    onFailure();
  }

  @Override
  public final void onFailure() {
    onSuccess(ShoutcastInfo.none());
  }
}
