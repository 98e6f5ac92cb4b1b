/*
 * Shows dialog 2 for an item without tag data, after removing dialog 3. It refills the owner's
 * track-info fields from the item alone and sets showingTrackInfo.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_90664ada53_TrackInfoRunnable implements Runnable {
    final Audioplayer_1625710869_90664ada53 owner;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_TrackInfoRunnable(Audioplayer_1625710869_90664ada53 audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;
    }

    /**
     * Same field values as a null TrackInfo: only title and description are kept, and the rest are
     * emptied.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog is called before the fields are filled; the result callback
        // calls it after refreshTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // As in the result callback, showingTrackInfo is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
