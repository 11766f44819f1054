package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' PlayersClient (the vendor SDK can't be had here): the current player is
 * this install's player once sign-in has run; before that the task fails.
 */
public class PlayersClient
{
    private final Activity activity;

    PlayersClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Player> getCurrentPlayer() {
        if (!PlayGames.prefs(activity).getBoolean(PlayGames.PREFS_SIGNED_IN, false)) {
            return Tasks.forException(new IllegalStateException("Not signed in to Play Games"));
        }
        String id = PlayGames.playerId(activity);
        // The display name is made from the id's last four digits, not taken from a chosen gamer
        // name.
        return Tasks.forResult(new Player(id, "Player " + id.substring(id.length() - 4)));
    }
}
