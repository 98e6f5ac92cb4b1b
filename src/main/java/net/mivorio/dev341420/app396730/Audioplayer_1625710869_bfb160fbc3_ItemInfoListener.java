/*
 * Forwards a successful item info fetch to the owner's showTrackInfo, paired with the AudioItem
 * given at construction. Errors never show anything; at most they leave their HTML on the owner.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_bfb160fbc3_ItemInfoListener implements TrackResolver.ItemInfoListener
{
	Audioplayer_1625710869_bfb160fbc3_ItemInfoListener( Audioplayer_1625710869_bfb160fbc3 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1625710869_bfb160fbc3 owner;
	final AudioItem item;

	/**
	 * Only codes -3 and -1 record the string on the owner. Other codes are ignored.
	 */
	@Override
	public final void onError( String html, int code )
	{
		if ( code == -3 || code == -1 )
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onItemInfo( ItemInfo itemInfo )
	{
		owner.showTrackInfo( item, itemInfo );
	}
}
