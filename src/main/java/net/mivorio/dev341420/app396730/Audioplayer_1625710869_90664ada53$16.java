package net.mivorio.dev341420.app396730;

/**
 * Bound to the one AudioItem passed in when it is created.
 */
final class Audioplayer_1625710869_90664ada53$16 implements TrackResolver.ItemInfoListener {
    final /* synthetic */ Audioplayer_1625710869_90664ada53 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1625710869_90664ada53$16(Audioplayer_1625710869_90664ada53 playerActivity, AudioItem audioItem) {
        this$0 = playerActivity;
        val$a = audioItem;
    }

    @Override
    public final void onError(String title, int itemNumber) {
        // Only item numbers -3 and -1 update lastBadHtml. All other numbers are ignored.
        if (itemNumber == -3 || itemNumber == -1) {
            this$0.lastBadHtml = title;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        // Forwards the info together with the captured AudioItem.
        this$0.showTrackInfo(val$a, info);
    }
}
