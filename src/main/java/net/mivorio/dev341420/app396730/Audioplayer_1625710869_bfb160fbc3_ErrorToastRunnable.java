/*
 * Failure end of a track-info lookup: closes dialog 3 on the owner and shows a long toast saying
 * track info could not be got.
 */
package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_bfb160fbc3_ErrorToastRunnable implements Runnable
{
	Audioplayer_1625710869_bfb160fbc3_ErrorToastRunnable( Audioplayer_1625710869_bfb160fbc3 owner )
	{
		this.owner = owner;
	}

	final Audioplayer_1625710869_bfb160fbc3 owner;

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
