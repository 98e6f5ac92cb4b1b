/*
 * Receives the outcome of a track lookup for one screen. Results go with the bound item to the
 * owner's showTrackInfo, and errors with certain codes store their HTML in the owner's
 * lastBadHtml.
 */
package net.mivorio.dev341420.app396730;

/**
 * Bound to the one AudioItem passed in when it is created.
 */
final class Audioplayer_1625710869_90664ada53_ItemInfoListener implements TrackResolver.ItemInfoListener {
    final Audioplayer_1625710869_90664ada53 owner;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_ItemInfoListener(Audioplayer_1625710869_90664ada53 playerActivity, AudioItem audioItem) {
        owner = playerActivity;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 update lastBadHtml. All other codes are ignored.
        if (code == -3 || code == -1) {
            // The html is stored as given, so a null html replaces any earlier value.
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        // Forwards the info together with the captured AudioItem.
        owner.showTrackInfo(item, info);
    }
}
