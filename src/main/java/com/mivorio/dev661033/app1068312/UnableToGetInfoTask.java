/*
 * A Runnable that removes the track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app1068312;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
  final Audio621624 outer;

  UnableToGetInfoTask(Audio621624 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dismiss the progress dialog
    outer.removeDialog(Audio621624.DIALOG_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
