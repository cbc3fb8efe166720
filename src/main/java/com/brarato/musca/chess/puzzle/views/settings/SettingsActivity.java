/*
 * Hosts the settings screen: it shows the preference list, a toolbar and a button for the
 * ad-consent privacy options. onCreate gets the shared consent manager and the analytics instance
 * before it adds SettingsFragment. The fragment reads the public firebaseAnalytics field to log
 * each settings change, so that field is set in onCreate and cleared in onDestroy. The PREF_*
 * constants are the shared keys that SettingsFragment compares against when a stored preference
 * changes.
 */
package com.brarato.musca.chess.puzzle.views.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.FormError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.consent.GoogleMobileAdsConsentManager;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.util.Objects;

@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatActivity {

    /**
     * Keys under which the individual settings are stored; SettingsFragment matches the changed
     * key against these, so renaming one changes which branch, if any, handles it.
     */
    public static final String PREF_BOARD = "pref_board";
    public static final String PREF_CHESS_SET = "pref_chess_set";
    public static final String PREF_COORDINATES = "pref_coordinates";
    public static final String PREF_LEGAL_MOVES = "pref_show_legal_moves";
    public static final String PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public static final String PREF_CONFIRM_MOVE = "pref_confirm_move";
    public static final String PREF_SOUND = "pref_sound";
    public static final String PREF_RETRY_FAILED_PUZZLE = "pref_retry_failed_puzzle";
    public static final String PREF_VIBRATE = "pref_vibrate";
    public static final String PREF_RATE_APP = "pref_rate_app";
    public static final String PREF_SHORT_ALGEBRAIC_NOTATION = "pref_short_algebraic_notation";
    public static final String PREF_ELO_RESET = "pref_reset_elo";
    public static final String PREF_MULTI_PV = "pref_multi_pv";
    public static final String PREF_VARIATION_LENGTH = "pref_variation_length";
    public static final String PREF_TUTORIAL = "pref_tutorial_show";
    public static final String ADS_CONSENT_TYPE = "pref_ads_consent_status";
    public static final String NEW_ENGINE_UPDATE_PREF_CHESS_ENGINE_PATH = "pref_eng_update_chess_engine_path";
    public static final String PREF_ARROW = "pref_arrow";

    /**
     * Set in onCreate from the application-wide instance; showPrivacyOptions relies on it being
     * non-null.
     */
    private GoogleMobileAdsConsentManager consentManager;

    /**
     * Left public so SettingsFragment can pass it to FirebaseUtils.logEvent; it is null after
     * onDestroy.
     */
    public FirebaseAnalytics firebaseAnalytics;


    private void initFirebaseAnalytics() {
        this.firebaseAnalytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);
    }


    private void showConsentFormError(FormError formError) {
        // A null error means the form closed without a failure, so nothing is shown.
        if (Objects.isNull(formError)) {
            return;
        }
        Utils.showSnackBar(SettingsActivity.this, Snackbar.LENGTH_LONG, formError.getMessage(), android.R.id.content);
    }


    /**
     * Three outcomes: show the consent form when privacy options are required, show the "not EU"
     * message when they are known not to be required, and otherwise report that the status is not
     * yet determined.
     */
    private void showPrivacyOptions(View view) {

        if (consentManager.isPrivacyOptionsRequired()) {
            consentManager.showPrivacyOptionsForm(this, this::showConsentFormError);
        } else if (consentManager.isPrivacyOptionsNotRequired()) {
            Utils.showSnackBar(SettingsActivity.this, Snackbar.LENGTH_LONG, this.getResources().getString(R.string.eu_consent_not_eu), android.R.id.content);
        } else {
            Utils.showSnackBar(SettingsActivity.this, Snackbar.LENGTH_LONG, this.getResources().getString(R.string.eu_consent_not_determined), android.R.id.content);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

        ChessPuzzleApplication.getScreenSwitcherService().goFullScreen(this);
        this.initFirebaseAnalytics();

        setContentView(R.layout.settings);

        // Only on first creation; after recreation the fragment manager restores the existing
        // SettingsFragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_fragment, new SettingsFragment()).commit();
        }

        findViewById(R.id.buttonEuConsent).setOnClickListener(this::showPrivacyOptions);
        Utils.initAndroidToolbarWithText(this, getString(R.string.buttonSettings));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the analytics reference; SettingsFragment.logEvent checks for a null activity,
        // not for a null analytics field.
        this.firebaseAnalytics = null;
    }

}
