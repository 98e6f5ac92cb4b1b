/*
 * Lookup listener bound to one activity and one AudioItem. A result goes with that item to
 * showTrackInfo, and an error with code -3 or -1 stores its HTML in lastBadHtml.
 */
package net.mivorio.dev341420.app396730;

/*
    Receives the information obtained about an audio item and passes it
    back to the activity
*/
final class Audioplayer_1625710869_967768a9a8_ItemInfoListener implements TrackResolver.ItemInfoListener {

    /**
     * Passes the result to the activity together with the item this listener was created for.
     */
    @Override
    public final void onItemInfo(ItemInfo itemInfo)
    {
        activity.showTrackInfo(item, itemInfo);
    }

    /**
     * Status messages with any other code leave lastBadHtml unchanged, so an earlier stored
     * message survives.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Only the messages for status codes -3 and -1 are kept
        if( code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    /**
     * Both fields are fixed at construction, so a listener always reports for the same item and
     * activity.
     */
    final Audioplayer_1625710869_967768a9a8 activity;
    final AudioItem item;

    Audioplayer_1625710869_967768a9a8_ItemInfoListener(Audioplayer_1625710869_967768a9a8 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
