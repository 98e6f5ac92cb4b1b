/*
 * Opens dialog 2 for an item whose tags are unavailable. It uses the owner activity's track-info
 * fields and sets showingTrackInfo just before the dialog is shown.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9_TrackInfoRunnable implements Runnable {
    final Audioplayer_1625710869_30f8ec60b9 owner;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9_TrackInfoRunnable(Audioplayer_1625710869_30f8ec60b9 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Same as the result callback when no track info exists: only the title and description are kept, and
    // every other field is cleared before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are filled, whereas the result callback
    // calls it after refreshTrackInfoViews.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
