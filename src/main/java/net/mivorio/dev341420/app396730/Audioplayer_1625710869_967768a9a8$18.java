package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_967768a9a8$18 implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1625710869_967768a9a8.access$5400(activity);
        Audioplayer_1625710869_967768a9a8.access$5600(activity);

        // Same field setup as the track-info callback, but all tag fields are blank because no
        // track info is available here.
        activity.itemName = item.name;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.itemDescription = item.description;
        Audioplayer_1625710869_967768a9a8.access$5100(activity);
        activity.dialogShown = true;
        activity.showDialog(2);
    }

    final Audioplayer_1625710869_967768a9a8 activity;
    final AudioItem item;

    Audioplayer_1625710869_967768a9a8$18(Audioplayer_1625710869_967768a9a8 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
