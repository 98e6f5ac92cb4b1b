package net.mivorio.dev341420.app396730;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. For now it only takes the playlists the PlaylistManagers hand over; playback
 * itself comes later.
 */
public class AudioService extends Service {

    /**
     * Player states. The names go into the STATE extra and must stay mixed-case.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    /** The playlist the latest LOAD produced. */
    static volatile Playlist loadedPlaylist;
    /** The playlist the latest EXPAND replaced (the unexpanded one). */
    static volatile Playlist unexpandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        unexpandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
