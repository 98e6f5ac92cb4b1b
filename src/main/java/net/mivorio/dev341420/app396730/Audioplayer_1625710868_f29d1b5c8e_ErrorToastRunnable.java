/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; as a Runnable,
 * it can be posted to run later.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710868_f29d1b5c8e_ErrorToastRunnable
        implements Runnable {
    final Audioplayer_1625710868_f29d1b5c8e owner;

    Audioplayer_1625710868_f29d1b5c8e_ErrorToastRunnable(
            Audioplayer_1625710868_f29d1b5c8e activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
