/*
 * Runnable for a failed track-info lookup on this screen. It holds only the owner activity, which
 * serves both for removing dialog 3 and as the toast's Context.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_967768a9a8_ErrorToastRunnable implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Only dialog 3 is dismissed. No activity fields change, and the long toast is the only
        // feedback to the user.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1625710869_967768a9a8 activity;

    Audioplayer_1625710869_967768a9a8_ErrorToastRunnable(Audioplayer_1625710869_967768a9a8 activity)
    {
        this.activity = activity;
    }
}
