/*
 * Failure handler for this screen's track-info lookup. After removing dialog 3 it shows a long
 * toast, leaving the owner's track-info fields and showingTrackInfo as they were.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_90664ada53_ErrorToastRunnable implements Runnable {
    final Audioplayer_1625710869_90664ada53 owner;

    Audioplayer_1625710869_90664ada53_ErrorToastRunnable(Audioplayer_1625710869_90664ada53 audioplayerActivity) {
        owner = audioplayerActivity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure as well as on success.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
