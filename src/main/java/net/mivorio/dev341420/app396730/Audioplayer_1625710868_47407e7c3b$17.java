package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_47407e7c3b$17 implements DialogCallback {
	final Audioplayer_1625710868_47407e7c3b this$0;
	final AudioItem val$item;
	
	Audioplayer_1625710868_47407e7c3b$17(Audioplayer_1625710868_47407e7c3b audioplayer_1625710868_47407e7c3b, AudioItem audioitem)
	{
		this$0 = audioplayer_1625710868_47407e7c3b;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2, filled from the lookup result.
	 */
	@Override
    public final void onTrackInfo(TrackInfo x) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(x != null) {
			this$0.trackInfoArtist = x.artist;
			this$0.trackInfoAlbum = x.album;
			this$0.trackInfoYear = x.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
