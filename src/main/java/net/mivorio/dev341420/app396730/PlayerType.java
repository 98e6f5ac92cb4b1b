package net.mivorio.dev341420.app396730;

/**
 * How the player gets its audio.
 */
public enum PlayerType { STREAM }
