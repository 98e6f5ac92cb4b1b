package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9$16 implements TrackResolver.ItemInfoListener {
    final Audioplayer_1625710869_30f8ec60b9 this$0;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9$16(Audioplayer_1625710869_30f8ec60b9 paramaudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramaudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message. Every other code is ignored.
    switch (paramInt)
    {
    default:
      break;
    case -3:
    case -1:
      this.this$0.lastBadHtml = paramString;
    }
  }

  @Override
  public final void onItemInfo(ItemInfo paramItemInfo)
  {
    // The info is tied to the item this listener was created for.
    this.this$0.showTrackInfo(this.item, paramItemInfo);
  }
}
