/*
 * Fills and shows the track-info dialog of Audioplayer_1625710870_e76b68e5bf once a tag lookup for
 * one AudioItem ends. It writes the owner's trackInfo fields directly and relies on the owner to
 * read them in refreshTrackInfoViews and prepareTrackInfoDialog.
 */
package net.mivorio.dev341420.app396730;

/**
 * Closes dialog 3 and fills the track info from the result, then shows dialog 2. Title and
 * description always come from audioItem. Without track info, artist, album and year are empty.
 */
final class Audioplayer_1625710870_e76b68e5bf_DialogCallback implements DialogCallback {

    final Audioplayer_1625710870_e76b68e5bf audioplayer;

    final AudioItem audioItem;

    Audioplayer_1625710870_e76b68e5bf_DialogCallback(Audioplayer_1625710870_e76b68e5bf audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audioplayer.removeDialog(3);
        // Clearing first means no value from an earlier track survives into this dialog.
        this.audioplayer.clearTrackInfo();
        this.audioplayer.trackInfoTitle = this.audioItem.title;
        if (info != null) {
            this.audioplayer.trackInfoArtist = info.artist;
            this.audioplayer.trackInfoAlbum = info.album;
            this.audioplayer.trackInfoYear = info.year;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }
        // Shoutcast is always blank here, whatever the lookup found.
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.audioItem.description;
        // Views are updated before the flag is set and the dialog is shown, so the dialog opens
        // with current values.
        this.audioplayer.refreshTrackInfoViews();
        this.audioplayer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after showingTrackInfo is set, the reverse of the
        // TrackInfoRunnable's order.
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.showDialog(2);
    }
}
