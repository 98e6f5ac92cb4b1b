/*
 * Listener for one AudioItem's lookup. Success is passed with that item to the owner's
 * showTrackInfo, and an error with code -3 or -1 records its HTML in the owner's lastBadHtml.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9_ItemInfoListener implements TrackResolver.ItemInfoListener {
    final Audioplayer_1625710869_30f8ec60b9 owner;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9_ItemInfoListener(Audioplayer_1625710869_30f8ec60b9 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the message. Every other code is ignored.
    switch (code)
    {
    default:
      break;
    case -3:
    case -1:
      // Case -3 falls through to this line. A null html still overwrites the stored value.
      this.owner.lastBadHtml = html;
    }
  }

  @Override
  public final void onItemInfo(ItemInfo info)
  {
    // The info is tied to the item this listener was created for.
    this.owner.showTrackInfo(this.item, info);
  }
}
