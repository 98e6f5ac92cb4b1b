/*
 * Turns a finished tag lookup for one AudioItem into the owner's track-info dialog. It closes
 * dialog 3, clears the owner's trackInfo fields and refills them from the item and the lookup
 * result. It then refreshes the views, marks the owner as showing track info and shows dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_bfb160fbc3_DialogCallback implements DialogCallback
{
	Audioplayer_1625710869_bfb160fbc3_DialogCallback( Audioplayer_1625710869_bfb160fbc3 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1625710869_bfb160fbc3 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed before dialog 2 is filled and shown.
		owner.removeDialog( 3 );
		owner.clearTrackInfo();
		// Title and description always come from the item, never from the tag result.
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than keeping old
		// values.
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank in this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are refreshed only after every field is assigned.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog( 2 );
	}
}
