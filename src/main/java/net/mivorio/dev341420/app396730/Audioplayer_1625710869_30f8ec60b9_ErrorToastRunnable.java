/*
 * Failure path of this screen's track-info lookup. It removes dialog 3 and shows a long toast,
 * leaving every track-info field of the owner as it was.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_30f8ec60b9_ErrorToastRunnable implements Runnable {
    final Audioplayer_1625710869_30f8ec60b9 owner;

  Audioplayer_1625710869_30f8ec60b9_ErrorToastRunnable(Audioplayer_1625710869_30f8ec60b9 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
