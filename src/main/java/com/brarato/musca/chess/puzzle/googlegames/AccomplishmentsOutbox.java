/*
 * Collects pending game achievement progress for the current player: six rating milestones,
 * puzzles played and won counters, 3/5/10 win streak milestones, and the latest rating.
 * checkAllAccomplishments updates all of these from one finished puzzle; loadLocal and saveLocal
 * move the same fields to and from a private SharedPreferences file, and clearIfDifferentPlayer
 * wipes them when a different account signs in. Counters and the streak use -1 and the rating uses
 * null to mean no data, and isEmpty is true only when every field still holds that initial value.
 */
package com.brarato.musca.chess.puzzle.googlegames;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

/**
 * Keeps track of the accomplishments that we're still unlocking.
 *
 */
public class AccomplishmentsOutbox {

    /**
     * Name of the SharedPreferences file shared by loadLocal, saveLocal and
     * clearIfDifferentPlayer; the KEY_ constants below are its entries.
     */
    public static final String ACCOMPLISHMENTS_INTERNAL = "accomplishments_internal";

    public static final String KEY_ELO_1650 = "elo_1650";
    public static final String KEY_ELO_1800 = "elo_1800";
    public static final String KEY_ELO_1900 = "elo_1900";
    public static final String KEY_ELO_2000 = "elo_2000";
    public static final String KEY_ELO_2100 = "elo_2100";
    public static final String KEY_ELO_2200 = "elo_2200";

    public static final String KEY_INC_PUZZLES_PLAYED = "inc_puzzles_played";
    public static final String KEY_INC_PUZZLES_WON = "inc_puzzles_won";

    public static final String KEY_STREAK_3 = "streak_3";
    public static final String KEY_STREAK_5 = "streak_5";
    public static final String KEY_STREAK_10 = "streak_10";

    /**
     * These hold the latest rating and the running streak rather than achievement flags.
     */
    public static final String KEY_CRT_ELO = "crt_elo";
    public static final String KEY_CRT_STREAK = "crt_streak";

    /**
     * Account name last stored by clearIfDifferentPlayer, used to detect a change of player.
     */
    public static final String KEY_PLAYER_ACCOUNT = "gp_player";

    /**
     * Milestone flags latch: the update methods only ever set them to true, and only a reset or a
     * load can clear them.
     */
    public boolean mElo1650 = false;
    public boolean mElo1800 = false;
    public boolean mElo1900 = false;
    public boolean mElo2000 = false;
    public boolean mElo2100 = false;
    public boolean mElo2200 = false;

    /**
     * Latest rating; null until a puzzle is recorded or a stored value is loaded.
     */
    public Float mElo = null;

    /**
     * -1 means no count yet; the first recorded puzzle starts the count instead of adding to -1.
     */
    public int incPuzzlesPlayed = -1;
    public int incPuzzlesWon = -1;

    public int crtStreak = -1;
    public boolean streak3 = false;
    public boolean streak5 = false;
    public boolean streak10 = false;

    /**
     * Once true, the flag is left alone, so a rating of 1700 followed by 1600 keeps mElo1650 true;
     * Float.compare counts exactly 1650 as reached. The five methods below follow the same
     * pattern.
     */
    private void updateElo1650(float userElo) {
        if(!mElo1650) {
            mElo1650 = (Float.compare(userElo, 1650.f) >= 0);
        }
    }

    private void updateElo1800(float userElo) {
        if(!mElo1800) {
            mElo1800 = (Float.compare(userElo, 1800.f) >= 0);
        }
    }

    private void updateElo1900(float userElo) {
        if(!mElo1900) {
            mElo1900 = (Float.compare(userElo, 1900.f) >= 0);
        }
    }

    private void updateElo2000(float userElo) {
        if(!mElo2000) {
            mElo2000 = (Float.compare(userElo, 2000.f) >= 0);
        }
    }

    private void updateElo2100(float userElo) {
        if(!mElo2100) {
            mElo2100 = (Float.compare(userElo, 2100.f) >= 0);
        }
    }

    private void updateElo2200(float userElo) {
        if(!mElo2200) {
            mElo2200 = (Float.compare(userElo, 2200.f) >= 0);
        }
    }

    /**
     * From -1 the count jumps straight to 1 rather than to 0.
     */
    private void incrementPuzzlesPlayed() {

        if (incPuzzlesPlayed >= 0) {
            incPuzzlesPlayed += 1;
        } else {
            incPuzzlesPlayed = 1;
        }
    }

    /**
     * From -1, a loss yields 0 and a win yields 1, so the counter becomes a real count either way.
     */
    private void recordPuzzleWon(boolean isWon) {

        int puzzleWon = isWon ? 1 : 0;

        if (incPuzzlesWon >= 0) {
            incPuzzlesWon += puzzleWon;
        } else {
            incPuzzlesWon = puzzleWon;
        }
    }

    /**
     * Returns the streak from before this puzzle and stores the new one: old plus one on a win, 0
     * on a loss, or 1 or 0 when it was -1. For example, crtStreak 4 and a win returns 4 and leaves
     * crtStreak at 5.
     */
    private int advanceStreak(boolean isWon) {

        int puzzleWon = isWon ? 1 : 0;
        int oldStreak = crtStreak;

        if (crtStreak >= 0) {
            puzzleWon = puzzleWon == 1 ? (crtStreak + 1) : 0;
        }

        crtStreak = puzzleWon;

        return oldStreak;
    }

    /**
     * Receives the streak from before the puzzle and adds this win itself. The else-if chain sets
     * only the highest threshold reached: an old value of 4 plus a win gives 5 and sets streak5
     * only, while an old value of -1 plus a win gives 0 and sets nothing. A loss changes no flag.
     */
    private void updateStreakAchievements(boolean isWon, int streak) {

        if (isWon) {

            //puzzle won and we consider it inside the streak, so increment it
            streak += 1;

            if (streak >= 10) {
                streak10 = true;
            } else if (streak >= 5) {
                streak5 = true;
            } else if (streak >= 3) {
                streak3 = true;
            }
        }
    }

    /**
     * Returns every field to its initial value and writes them at once, so the stored entries also
     * read back as empty on the next loadLocal.
     */
    private void resetAccomplishments(Context context) {
        mElo1650 = false;
        mElo1800 = false;
        mElo1900 = false;
        mElo2000 = false;
        mElo2100 = false;
        mElo2200 = false;

        mElo = null;

        incPuzzlesPlayed = -1;
        incPuzzlesWon = -1;

        crtStreak = -1;
        streak3 = false;
        streak5 = false;
        streak10 = false;

        saveLocal(context);
    }

    private void setElo(float userElo) {
        mElo = userElo;
    }

    /**
     * Feeds one finished puzzle into every tracker. advanceStreak must run before
     * updateStreakAchievements because it hands over the pre-puzzle streak. Nothing is saved here;
     * saveLocal has to be called afterwards to persist the result.
     */
    public void  checkAllAccomplishments(float userElo, boolean isWon) {

        updateElo1650(userElo);
        updateElo1800(userElo);
        updateElo1900(userElo);
        updateElo2000(userElo);
        updateElo2100(userElo);
        updateElo2200(userElo);

        setElo(userElo);

        incrementPuzzlesPlayed();

        recordPuzzleWon(isWon);

        int oldStreak = advanceStreak(isWon);

        updateStreakAchievements(isWon, oldStreak);
    }

    /**
     * Wipes progress only when both the stored and the new account name pass isNotEmpty and differ
     * ignoring case, so a first sign-in keeps existing data. The new name is then stored whenever
     * it is non-empty, and the next call compares against it.
     */
    public void clearIfDifferentPlayer(Context context, String newPlayer) {

        SharedPreferences sp = context.getSharedPreferences(ACCOMPLISHMENTS_INTERNAL, Context.MODE_PRIVATE);

        String storedPlayer = sp.getString(KEY_PLAYER_ACCOUNT, null);

        if(StringUtilities.isNotEmpty(storedPlayer) &&
            StringUtilities.isNotEmpty(newPlayer)) {

            if(!storedPlayer.equalsIgnoreCase(newPlayer)) {
                resetAccomplishments(context);
            }
        }

        if(StringUtilities.isNotEmpty(newPlayer)) {

            SharedPreferences.Editor editor = sp.edit();

            editor.putString(KEY_PLAYER_ACCOUNT, newPlayer);
            editor.apply();
        }
    }

    public boolean isEmpty() {
        return !mElo1650 && !mElo1800 && !mElo1900 && !mElo2000 &&
            !mElo2100 && !mElo2200 && (mElo == null) && (incPuzzlesPlayed < 0) &&
            (incPuzzlesWon < 0) && (crtStreak < 0) && !streak3 && !streak5 && !streak10;

    }

    public void loadLocal(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ACCOMPLISHMENTS_INTERNAL, Context.MODE_PRIVATE);

        mElo1650 = sp.getBoolean(KEY_ELO_1650, false);
        mElo1800 = sp.getBoolean(KEY_ELO_1800, false);
        mElo1900 = sp.getBoolean(KEY_ELO_1900, false);
        mElo2000 = sp.getBoolean(KEY_ELO_2000, false);
        mElo2100 = sp.getBoolean(KEY_ELO_2100, false);
        mElo2200 = sp.getBoolean(KEY_ELO_2200, false);

        streak3 = sp.getBoolean(KEY_STREAK_3, false);
        streak5 = sp.getBoolean(KEY_STREAK_5, false);
        streak10 = sp.getBoolean(KEY_STREAK_10, false);

        // -1 is the marker saveLocal writes for a null rating, so it loads back as null.
        float eloLocal = sp.getFloat(KEY_CRT_ELO, -1.f);

        if(Float.compare(eloLocal, -1.f) != 0) {
            mElo = eloLocal;
        } else {
            mElo = null;
        }

        // Missing entries default to -1, the same no-data marker the fields start with.
        incPuzzlesPlayed = sp.getInt(KEY_INC_PUZZLES_PLAYED, -1);
        incPuzzlesWon = sp.getInt(KEY_INC_PUZZLES_WON, -1);

        crtStreak = sp.getInt(KEY_CRT_STREAK, -1);
    }


    /**
     * Writes every field through one editor; apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void saveLocal(Context context) {

        SharedPreferences sp = context.getSharedPreferences(ACCOMPLISHMENTS_INTERNAL, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        /** elo ones **/
        editor.putBoolean(KEY_ELO_1650, mElo1650);
        editor.putBoolean(KEY_ELO_1800, mElo1800);
        editor.putBoolean(KEY_ELO_1900, mElo1900);
        editor.putBoolean(KEY_ELO_2000, mElo2000);
        editor.putBoolean(KEY_ELO_2100, mElo2100);
        editor.putBoolean(KEY_ELO_2200, mElo2200);

        /*** streak ones ***/
        editor.putBoolean(KEY_STREAK_3, streak3);
        editor.putBoolean(KEY_STREAK_5, streak5);
        editor.putBoolean(KEY_STREAK_10, streak10);

        // SharedPreferences cannot store a null float, so a missing rating is written as -1, which
        // loadLocal turns back into null.
        editor.putFloat(KEY_CRT_ELO, null != mElo ? mElo : -1.f);

        editor.putInt(KEY_INC_PUZZLES_PLAYED, incPuzzlesPlayed);
        editor.putInt(KEY_INC_PUZZLES_WON, incPuzzlesWon);

        editor.putInt(KEY_CRT_STREAK, crtStreak);

        editor.apply();
    }
}
