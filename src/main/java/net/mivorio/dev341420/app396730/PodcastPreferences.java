/*
 * Always answers STREAM; the context is never read.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;

/**
 * Player settings. There is only one player type, so no preference chooses it.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
