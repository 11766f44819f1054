package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Stand-in for Play Games' PlayGames (the vendor SDK can't be had here): hands out the clients.
 * The player of this install (an id made once), whether sign-in has run and the unlocked
 * achievements are kept in preferences.
 */
public final class PlayGames
{
    static final String PREFS_SIGNED_IN = "signedIn";
    static final String PREFS_ACHIEVEMENTS = "achievements";
    private static final String PREFS_FILE = "standin.playgames";
    private static final String PREFS_PLAYER_ID = "playerId";

    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(activity);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The player of this install: "g" and 19 digits, made on first use and kept. */
    static String playerId(Context context) {
        return standin.Install.id(context, PREFS_FILE, PREFS_PLAYER_ID, () -> String.format("g%019d", new SecureRandom().nextLong() & Long.MAX_VALUE));
    }
}
