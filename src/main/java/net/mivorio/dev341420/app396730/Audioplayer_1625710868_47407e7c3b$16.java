package net.mivorio.dev341420.app396730;

/**
 * Track lookup listener. On success it shows the info for the item it was created with.
 */
final class Audioplayer_1625710868_47407e7c3b$16 implements TrackResolver.ItemInfoListener {
	final Audioplayer_1625710868_47407e7c3b this$0;
	final AudioItem val$item;
	
	Audioplayer_1625710868_47407e7c3b$16(Audioplayer_1625710868_47407e7c3b audioplayer_1625710868_47407e7c3b, AudioItem audioitem)
	{
		this$0 = audioplayer_1625710868_47407e7c3b;
		val$item = audioitem;
	}

	@Override
    public final void onError(String html, int code) {
		// Only failure codes -3 and -1 keep the returned HTML; other failures leave lastBadHtml
		// unchanged.
		if(code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}

	}

	@Override
    public final void onItemInfo(ItemInfo x) {
		this$0.showTrackInfo(val$item, x);
	}
}
