/*
 * On a failed track-info lookup, removes dialog 3 and shows a long toast, leaving every track-info
 * field of the owner unchanged.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710868_47407e7c3b_ErrorToastRunnable implements Runnable {
	final Audioplayer_1625710868_47407e7c3b owner;
	
	Audioplayer_1625710868_47407e7c3b_ErrorToastRunnable(Audioplayer_1625710868_47407e7c3b activity)
	{
		owner = activity;
	}

	@Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
