/*
 * Opens dialog 2 for one AudioItem without tag data. It removes dialog 3, refills the owner
 * activity's track-info fields from the item alone, refreshes the views and sets showingTrackInfo.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_967768a9a8_TrackInfoRunnable implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in the callback,
        // which calls it after refreshTrackInfoViews.
        activity.prepareTrackInfoDialog();

        // Same field setup as the track-info callback, but all tag fields are blank because no
        // track info is available here.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /**
     * Both fields are assigned once in the constructor, so each run shows the same item's current
     * title and description.
     */
    final Audioplayer_1625710869_967768a9a8 activity;
    final AudioItem item;

    Audioplayer_1625710869_967768a9a8_TrackInfoRunnable(Audioplayer_1625710869_967768a9a8 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
