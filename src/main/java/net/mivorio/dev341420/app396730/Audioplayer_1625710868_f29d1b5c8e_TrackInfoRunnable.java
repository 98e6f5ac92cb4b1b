/*
 * Shows the track info dialog without extra metadata: it removes dialog 3, resets the fields,
 * takes title and description from the item, blanks the rest, then shows dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_f29d1b5c8e_TrackInfoRunnable
        implements Runnable {
    final Audioplayer_1625710868_f29d1b5c8e owner;

    final AudioItem item;

    Audioplayer_1625710868_f29d1b5c8e_TrackInfoRunnable(
            Audioplayer_1625710868_f29d1b5c8e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // Unlike the dialog callback, this prepares the dialog before setting the fields, and
        // refreshTrackInfoViews then pushes the new values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
