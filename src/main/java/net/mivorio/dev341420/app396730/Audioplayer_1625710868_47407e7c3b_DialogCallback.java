/*
 * Handles a finished track-info lookup for one AudioItem of the owner activity. It removes dialog
 * 3, rewrites the owner's track-info fields from the item and the result, refreshes the views and
 * shows dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_47407e7c3b_DialogCallback implements DialogCallback {
	final Audioplayer_1625710868_47407e7c3b owner;
	final AudioItem item;
	
	Audioplayer_1625710868_47407e7c3b_DialogCallback(Audioplayer_1625710868_47407e7c3b activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2, filled from the lookup result.
	 */
	@Override
    public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Title and description come from the captured item, not from the lookup result. They are
		// read when the callback runs, so they appear on both branches.
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
