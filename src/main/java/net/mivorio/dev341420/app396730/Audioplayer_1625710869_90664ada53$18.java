package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_90664ada53$18 implements Runnable {
    final /* synthetic */ Audioplayer_1625710869_90664ada53 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1625710869_90664ada53$18(Audioplayer_1625710869_90664ada53 audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$a = audioItem;
    }

    /**
     * Same field values as a null TrackInfo: only title and location are kept, and the rest are
     * emptied.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1625710869_90664ada53.access$5400(this$0);
        Audioplayer_1625710869_90664ada53.access$5600(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audioplayer_1625710869_90664ada53.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
