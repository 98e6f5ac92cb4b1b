/*
 * Immutable value built from a stream server's status figures. A null title is stored as "", so
 * getStreamTitle needs no null check.
 */
package net.mivorio.dev341420.app396730;

/**
 * A live stream server's status: the figures of its status page and the title now playing.
 */
final class ItemInfo {
    /**
     * All figures 0 and title empty; another instance with the same contents is not treated as
     * empty, since the screens compare by identity.
     */
    private static final ItemInfo EMPTY = new ItemInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source connected. */
    final int serverStatus;
    /**
     * The listener counts are kept exactly as given, with no range check.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** kbit/s. */
    final int bitrate;
    private final String streamTitle;

    ItemInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
             int maxListeners, int bitrate, String streamTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    /** The one "no info" instance; the screens test for it by identity. */
    static ItemInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when nothing is playing. */
    String getStreamTitle() {
        return streamTitle;
    }
}
