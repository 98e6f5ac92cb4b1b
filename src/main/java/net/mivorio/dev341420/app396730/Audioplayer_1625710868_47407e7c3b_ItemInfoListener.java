/*
 * Receives lookup callbacks for one AudioItem. A successful result goes, with that item, to the
 * owner's showTrackInfo, while an error can at most record its HTML on the owner.
 */
package net.mivorio.dev341420.app396730;

/**
 * Track lookup listener. On success it shows the info for the item it was created with.
 */
final class Audioplayer_1625710868_47407e7c3b_ItemInfoListener implements TrackResolver.ItemInfoListener {
	final Audioplayer_1625710868_47407e7c3b owner;
	final AudioItem item;
	
	Audioplayer_1625710868_47407e7c3b_ItemInfoListener(Audioplayer_1625710868_47407e7c3b activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
    public final void onError(String html, int code) {
		// Only failure codes -3 and -1 keep the returned HTML; other failures leave lastBadHtml
		// unchanged.
		if(code == -3 || code == -1) {
			// The html is stored as given, so a null html with one of these codes still overwrites
			// the stored value.
			owner.lastBadHtml = html;
		}

	}

	@Override
    public final void onItemInfo(ItemInfo info) {
		owner.showTrackInfo(item, info);
	}
}
