/*
 * Builds the preference list from XML and keeps the summaries of the board, chess-set and two
 * slider preferences in step with their stored values. While the fragment is resumed it listens
 * for shared-preference changes, refreshes the affected summary and logs one analytics event per
 * change. It logs through the firebaseAnalytics field of the owning SettingsActivity, which it
 * keeps from attach until detach or destroy. Each event goes to both FirebaseUtils and
 * AppCenterUtils.
 */
package com.brarato.musca.chess.puzzle.views.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.utils.CustomDialogPreference;
import com.brarato.musca.chess.puzzle.utils.SliderPreference;

import java.util.Objects;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static String STANDARD = "standard";
    public final static String ZERO = "{0}";
    public final static int ONE = 1;

    /**
     * The hosting SettingsActivity, or null before attach, after detach or destroy, or when the
     * host is another activity type; logEvent skips logging while it is null.
     */
    private SettingsActivity settingsActivity;


    /**
     * Either onAttach overload may be the one invoked, and both can run for one attach, so both
     * route through captureActivity, which keeps the first match.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        captureActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        captureActivity(activity);
    }

    /**
     * Picks one of two event names from a boolean, so each toggle or threshold is logged as a
     * distinct event rather than with a parameter.
     */
    private void logChoiceEvent(final boolean choice, final String eventNameTrue, final String eventNameFalse) {
        final String eventName = choice ? eventNameTrue : eventNameFalse;
        logEvent(eventName);
    }

    private void logCheckBoxEvent(final String preferenceName, final String eventNameTrue, final String eventNameFalse) {
        final boolean choice = isCheckBoxChecked(preferenceName);
        this.logChoiceEvent(choice, eventNameTrue, eventNameFalse);
    }

    /**
     * Assumes the key names a CheckBoxPreference; any other preference type makes the cast throw
     * ClassCastException.
     */
    private boolean isCheckBoxChecked(final String preferenceName) {
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(preferenceName);
        return checkBox.isChecked();
    }

    private void logEvent(final String eventName) {
        // Events raised while no SettingsActivity is attached are dropped, not queued.
        if (Objects.nonNull(this.settingsActivity)) {
            FirebaseUtils.logEvent(this.settingsActivity.firebaseAnalytics, eventName);
            AppCenterUtils.logTypicalEvent(eventName);
        }
    }

    private void captureActivity(Context context) {

        // Already captured, so the second onAttach call for the same attach does nothing.
        if (Objects.nonNull(this.settingsActivity)) {
            return;
        }

        if (context instanceof SettingsActivity) {
            this.settingsActivity = (SettingsActivity) context;
        } else {
            Activity activity = getActivity();
            if (activity instanceof SettingsActivity) {
                this.settingsActivity = (SettingsActivity) activity;
            }
        }
    }

    /**
     * Shows the currently selected entry's label as the summary and returns it; the key must name
     * a CustomDialogPreference.
     */
    private CharSequence updateEntrySummary(final String key) {
        final CustomDialogPreference pref = (CustomDialogPreference) findPreference(key);
        final CharSequence title = pref.getEntry();
        pref.setSummary(title);
        return title;
    }

    /**
     * Stored progress is zero-based, so one is added: progress 2 gives value 3, the "{0}"
     * placeholder in the summary string becomes "3", and the label is prepended with a space. The
     * returned value feeds the threshold events in onSharedPreferenceChanged.
     */
    private int updateSliderSummary(String key, int sliderLabelResourceId, int sliderSummaryResourceId) {

        SliderPreference pref = (SliderPreference) findPreference(key);
        int sliderValue = pref.getProgress() + 1;
        String summary = getResources().getString(sliderSummaryResourceId).replace(ZERO, String.valueOf(sliderValue));
        pref.setSummary(getResources().getString(sliderLabelResourceId) + " " + summary);
        return sliderValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_fragment);

        // board theme selection dialog
        updateEntrySummary(SettingsActivity.PREF_BOARD);

        // chess set selection dialog
        updateEntrySummary(SettingsActivity.PREF_CHESS_SET);

        // vary multi pv
        updateSliderSummary(SettingsActivity.PREF_MULTI_PV, R.string.multi_pv_summary, R.string.slider_value);

        // maximum variation to show
        updateSliderSummary(SettingsActivity.PREF_VARIATION_LENGTH, R.string.variation_summary, R.string.slider_value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.settingsActivity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.settingsActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused, so changes made elsewhere do not refresh summaries or log
        // events for a hidden screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; registering here means summaries changed while
        // paused are not refreshed until the next change.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Only the keys listed here are handled; a change to any other key neither updates a
        // summary nor logs anything.
        if (SettingsActivity.PREF_BOARD.equals(key)) {
            this.updateEntrySummary(key);
            logEvent("change_chess_board");
        } else if (SettingsActivity.PREF_CHESS_SET.equals(key)) {
            this.updateEntrySummary(key);
            logEvent("change_chess_set");
        } else if (SettingsActivity.PREF_COORDINATES.equals(key)) {
            this.logCheckBoxEvent(key, "board_coords_on_pref", "board_coords_off_pref");
        } else if (SettingsActivity.PREF_KEEP_SCREEN_ON.equals(key)) {
            this.logCheckBoxEvent(key, "keep_screen_on_pref", "keep_screen_off_pref");
        } else if (SettingsActivity.PREF_CONFIRM_MOVE.equals(key)) {
            this.logCheckBoxEvent(key, "confirm_move_on_pref", "confirm_move_off_pref");
        } else if (SettingsActivity.PREF_SOUND.equals(key)) {
            this.logCheckBoxEvent(key, "sound_on_pref", "sound_off_pref");
        } else if (SettingsActivity.PREF_ARROW.equals(key)) {
            this.logCheckBoxEvent(key, "arrow_on_pref", "arrow_off_pref");
        } else if (SettingsActivity.PREF_RETRY_FAILED_PUZZLE.equals(key)) {
            this.logCheckBoxEvent(key, "retry_failed_puzzle_on_pref", "retry_failed_puzzle_off_pref");
        } else if (SettingsActivity.PREF_VIBRATE.equals(key)) {
            this.logCheckBoxEvent(key, "vibrate_on_pref", "vibrate_off_pref");
        } else if (SettingsActivity.PREF_MULTI_PV.equals(key)) {
            // Refreshes the slider summary and logs which side of 3 the new value falls on:
            // progress 2 yields value 3 and "multi_pv_gte_3", progress 1 yields 2 and
            // "multi_pv_lt_3".
            this.logChoiceEvent(this.updateSliderSummary(SettingsActivity.PREF_MULTI_PV, R.string.multi_pv_summary, R.string.slider_value) >= 3, "multi_pv_gte_3", "multi_pv_lt_3");
        } else if (SettingsActivity.PREF_VARIATION_LENGTH.equals(key)) {
            // Same pattern with a threshold of 10: progress 9 yields 10 and
            // "variation_length_gte_10".
            this.logChoiceEvent(this.updateSliderSummary(SettingsActivity.PREF_VARIATION_LENGTH, R.string.variation_summary, R.string.slider_value) >= 10, "variation_length_gte_10", "variation_length_lt_10");
        }
    }
}
