/*
 * Names the request states of three phases, loading, expanding and saving, with their outcomes;
 * because names are stored, renaming a constant breaks reading saved values.
 */
package net.mivorio.dev341420.app396730;

/**
 * State of a PlaylistManager's last request. The managers store it by name() in their shared
 * preferences and read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
