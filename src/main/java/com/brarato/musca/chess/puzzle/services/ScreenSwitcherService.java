/*
 * Opens the app's other screens from a given activity through explicit intents, and sets window
 * flags for full screen and keep-screen-on. Each show method starts a new activity without extras,
 * and only managePuzzlePacks passes the current pack name. The keep-screen-on flag follows the
 * stored preference each time it is applied, so calling again after the setting changes updates
 * the window.
 */
package com.brarato.musca.chess.puzzle.services;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.brarato.musca.chess.puzzle.views.AboutActivity;
import com.brarato.musca.chess.puzzle.views.ManagePuzzlePacksActivity;
import com.brarato.musca.chess.puzzle.views.elo.EloActivity;
import com.brarato.musca.chess.puzzle.views.settings.SettingsActivity;
import com.brarato.musca.chess.puzzle.views.stats.StatsActivity;

public class ScreenSwitcherService {
    /**
     * Extra key under which managePuzzlePacks passes the pack name; the receiving activity has to
     * read the same key.
     */
    public static final String CURRENT_PUZZLE_PACK = "currentPuzzlePack";

    private void launchActivity(Activity fromActivity, Class toActivityClass) {
        Intent intent = new Intent(fromActivity, toActivityClass);
        fromActivity.startActivity(intent);
    }

    public void managePuzzlePacks(Activity fromActivity, String puzzlePackName) {
        Intent intent = new Intent(fromActivity, ManagePuzzlePacksActivity.class);
        intent.putExtra(ScreenSwitcherService.CURRENT_PUZZLE_PACK, puzzlePackName);
        fromActivity.startActivity(intent);
    }

    public void showElo(Activity fromActivity) {
        launchActivity(fromActivity, EloActivity.class);
    }

    public void showAbout(Activity fromActivity) {
        launchActivity(fromActivity, AboutActivity.class);
    }

    public void showStatistics(Activity fromActivity) {
        launchActivity(fromActivity, StatsActivity.class);
    }

    public void goFullScreen(Activity fromActivity) {
        // requestWindowFeature must run before the activity's content is set, or Android throws,
        // so goFullScreen has to be called before setContentView.
        fromActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fromActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyKeepScreenOnSetting(fromActivity);
    }

    public void showSettings(Activity fromActivity) {
        launchActivity(fromActivity, SettingsActivity.class);
    }

    /**
     * Unlike goFullScreen, this only applies the keep-screen-on preference, so it has no ordering
     * constraint against setContentView.
     */
    public void addKeepScreenOn(Activity fromActivity) {
        applyKeepScreenOnSetting(fromActivity);
    }

    private void applyKeepScreenOnSetting(Activity activity) {
        /*
         * 1. check the preference whether to keep screen on
         * 2. apply the flag to screen
        */

        boolean keepScreenOnPreference =
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean("pref_keep_screen_on",
                                false);
        // The preference defaults to false when unset. Clearing the flag in that case undoes an
        // earlier add on the same window.
        if (keepScreenOnPreference) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


}
