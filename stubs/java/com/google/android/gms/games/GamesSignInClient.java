package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' GamesSignInClient (the vendor SDK can't be had here): sign-in succeeds
 * for this install's player and is remembered, so isAuthenticated answers whether it has run.
 */
public class GamesSignInClient
{
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always succeeds, with no UI; the library's sign-in can be cancelled or fail.
     */
    public Task<AuthenticationResult> signIn() {
        standin.Calls.record("GamesSignInClient.signIn");
        PlayGames.playerId(activity);
        PlayGames.prefs(activity).edit().putBoolean(PlayGames.PREFS_SIGNED_IN, true).apply();
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(
                PlayGames.prefs(activity).getBoolean(PlayGames.PREFS_SIGNED_IN, false)));
    }
}
