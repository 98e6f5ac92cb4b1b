package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_47407e7c3b$18 implements Runnable {
	final Audioplayer_1625710868_47407e7c3b this$0;
	final AudioItem val$item;
	
	Audioplayer_1625710868_47407e7c3b$18(Audioplayer_1625710868_47407e7c3b audioplayer_1625710868_47407e7c3b, AudioItem audioitem)
	{
		this$0 = audioplayer_1625710868_47407e7c3b;
		val$item = audioitem;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
