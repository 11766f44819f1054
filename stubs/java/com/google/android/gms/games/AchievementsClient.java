package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Play Games' AchievementsClient (the vendor SDK can't be had here): unlocked
 * achievement ids are recorded and kept; the achievements intent lists them.
 */
public class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.standin.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private final Activity activity;

    AchievementsClient(Activity activity) {
        this.activity = activity;
    }

    public void unlock(String id) {
        standin.Calls.record("AchievementsClient.unlock " + id);
        synchronized (AchievementsClient.class) {
            SharedPreferences prefs = PlayGames.prefs(activity);
            Set<String> unlocked = new HashSet<>(prefs.getStringSet(PlayGames.PREFS_ACHIEVEMENTS,
                    Collections.<String>emptySet()));
            unlocked.add(id);
            prefs.edit().putStringSet(PlayGames.PREFS_ACHIEVEMENTS, unlocked).apply();
        }
    }

    /**
     * The intent's action is ACTION_SHOW_ACHIEVEMENTS, with the unlocked ids sorted in an extra.
     * The library's intent opens the Play Games achievements screen instead.
     */
    public Task<Intent> getAchievementsIntent() {
        standin.Calls.record("AchievementsClient.getAchievementsIntent");
        List<String> unlocked = new ArrayList<>(PlayGames.prefs(activity).getStringSet(PlayGames.PREFS_ACHIEVEMENTS,
                Collections.<String>emptySet()));
        Collections.sort(unlocked);
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<>(unlocked)));
    }
}
