/*
 * A class with two getters; the library's Player is an interface with many more.
 */
package com.google.android.gms.games;

/** Stand-in for Play Games' Player (the vendor SDK can't be had here). */
public final class Player
{
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
