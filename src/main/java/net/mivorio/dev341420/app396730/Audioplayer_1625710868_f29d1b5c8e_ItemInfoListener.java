/*
 * Passes TrackResolver results to the owning activity: a successful ItemInfo goes to showTrackInfo
 * with the stored item, and some errors keep their HTML.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_f29d1b5c8e_ItemInfoListener
        implements TrackResolver.ItemInfoListener {
    final Audioplayer_1625710868_f29d1b5c8e owner;

    final AudioItem item;

    Audioplayer_1625710868_f29d1b5c8e_ItemInfoListener(
            Audioplayer_1625710868_f29d1b5c8e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(java.lang.String html, int code) {
        // Only codes -3 and -1 are stored; any other code is ignored, and each stored page
        // replaces the last.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = html;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        owner.showTrackInfo(item, info);
    }
}
