/*
 * Made per AudioItem by createStreamListener, so a fetched ItemInfo reaches showTrackInfo together
 * with the item that was asked about.
 */
package net.mivorio.dev341420.app396730;

/**
 * Listener for an item info fetch. On error codes -1 and -3 the returned HTML is kept in
 * lastBadHtml. Other errors are ignored.
 */
final class Audioplayer_1625710870_e76b68e5bf_ItemInfoListener implements TrackResolver.ItemInfoListener {

    final Audioplayer_1625710870_e76b68e5bf audioplayer;

    final AudioItem audioItem;

    Audioplayer_1625710870_e76b68e5bf_ItemInfoListener(Audioplayer_1625710870_e76b68e5bf audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // lastBadHtml keeps only the latest such error, since each one overwrites it; a null html
        // is stored as is.
        if (code == -3 || code == -1) {
            this.audioplayer.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        this.audioplayer.showTrackInfo(this.audioItem, info);
    }
}
