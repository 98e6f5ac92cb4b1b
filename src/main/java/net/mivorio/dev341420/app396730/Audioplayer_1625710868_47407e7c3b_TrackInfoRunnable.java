/*
 * Opens dialog 2 for an item without tag data. After removing dialog 3 it fills only title and
 * description, blanks the other fields and sets showingTrackInfo.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_47407e7c3b_TrackInfoRunnable implements Runnable {
	final Audioplayer_1625710868_47407e7c3b owner;
	final AudioItem item;
	
	Audioplayer_1625710868_47407e7c3b_TrackInfoRunnable(Audioplayer_1625710868_47407e7c3b activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike the result callback, this runs prepareTrackInfoDialog before the fields are
		// filled.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
