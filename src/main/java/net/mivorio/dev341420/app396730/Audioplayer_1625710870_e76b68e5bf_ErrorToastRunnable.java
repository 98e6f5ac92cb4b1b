/*
 * Returned to the base screen by createFailureRunnable as the failure end of a track-info lookup.
 * It touches no trackInfo field, so the values already held stay as they were.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info is available.
 */
final class Audioplayer_1625710870_e76b68e5bf_ErrorToastRunnable implements Runnable {

    final Audioplayer_1625710870_e76b68e5bf audioplayer;

    Audioplayer_1625710870_e76b68e5bf_ErrorToastRunnable(Audioplayer_1625710870_e76b68e5bf audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
