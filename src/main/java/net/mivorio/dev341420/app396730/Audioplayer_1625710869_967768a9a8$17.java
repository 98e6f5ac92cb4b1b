package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_967768a9a8$17 implements DialogCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the activity fields are refilled and dialog 2 is shown.
        activity.removeDialog(3);

        Audioplayer_1625710869_967768a9a8.access$5400(activity);

        activity.itemName = item.name;
        // Without track info, artist, album and genre are blanked so values from a previously
        // shown item don't remain. The comment field is always cleared.
        if( trackInfo != null ) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.year;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.itemDescription = item.description;
        Audioplayer_1625710869_967768a9a8.access$5100(activity);
        activity.dialogShown = true;
        Audioplayer_1625710869_967768a9a8.access$5600(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1625710869_967768a9a8 activity;
    final AudioItem item;

    Audioplayer_1625710869_967768a9a8$17(Audioplayer_1625710869_967768a9a8 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
