/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast. Unlike the DialogCallback, it calls prepareTrackInfoDialog
 * before any field is assigned rather than after.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_bfb160fbc3_TrackInfoRunnable implements Runnable
{
	Audioplayer_1625710869_bfb160fbc3_TrackInfoRunnable( Audioplayer_1625710869_bfb160fbc3 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1625710869_bfb160fbc3 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// Set before showDialog so the dialog is treated as showing track info.
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
