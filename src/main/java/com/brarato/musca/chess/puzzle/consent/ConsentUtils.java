/*
 * Stores and reads the app's ad-consent choice as a string key in default shared preferences, maps
 * the consent SDK's status onto that key, and wraps a few package-manager and store intents.
 * saveConsentStatus writes through storeConsentStatus, and getConsentStatus reads the same
 * preference name back through AppConsentStatus.fromKey, so both must keep using that name and the
 * enum's keys. loadConsentForm keeps the built form in the shared static consentForm field and
 * gives its listener the activity.
 */
package com.brarato.musca.chess.puzzle.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentUtils {

    /**
     * Each constant carries the string that is persisted; preferences hold getKey values, not the
     * constant names.
     */
    public enum AppConsentStatus {
        ADS_NON_PERSONALIZED("ads_non_personalized"), ADS_PERSONALIZED(
                "ads_personalized"), NO_ADS("no_ads"), UNKNOWN("unknown");

        private final String key;

        private AppConsentStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Linear search comparing keys with StringUtilities.equals; any unmatched key yields
         * UNKNOWN, e.g. "no_ads" gives NO_ADS while "foo" gives UNKNOWN.
         */
        public static AppConsentStatus fromKey(String key) {
            for (AppConsentStatus status : AppConsentStatus.values()) {
                if (StringUtilities.equals(key, status.getKey())) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    private ConsentUtils() {
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so that exception is the
     * not-installed answer.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any failure to start is swallowed, so callers get no sign that nothing launched.
     */
    static void launchPackage(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static AppConsentStatus getConsentStatus(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        // Before anything is saved, the default "unknown" key is returned, which fromKey maps to
        // UNKNOWN.
        String status = setting.getString("pref_ads_consent_status", AppConsentStatus.UNKNOWN.getKey());

        return AppConsentStatus.fromKey(status);
    }

    public static boolean isLocationInEea(Context context) {
        try {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        } catch (Exception ex) {
            // Any SDK error is answered with true, the same as an unknown location.
            return true;
        }
    }

    private static void exitApp(Activity activity) {
        try {
            activity.finishAffinity();
            System.exit(0);
        } catch (Exception ex) {
        }
    }

    public static void saveConsentStatus(Context context, ConsentStatus status) {
        try {
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
            // Only NON_PERSONALIZED and PERSONALIZED get their own keys; every other status, null
            // included, stores "unknown", and NO_ADS is never written here.
            if (status == ConsentStatus.NON_PERSONALIZED) {
                storeConsentStatus(setting, AppConsentStatus.ADS_NON_PERSONALIZED.getKey());
            } else if (status == ConsentStatus.PERSONALIZED) {
                storeConsentStatus(setting, AppConsentStatus.ADS_PERSONALIZED.getKey());
            } else {
                storeConsentStatus(setting, AppConsentStatus.UNKNOWN.getKey());
            }
        } catch (Exception ex) {
        }
    }

    static void openProVersionStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.chesspuzzle.pro"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    private static void storeConsentStatus(SharedPreferences setting, String key) {
        // commit() writes synchronously, so a following getConsentStatus sees the new value.
        setting.edit().putString("pref_ads_consent_status", key).commit();
    }

    /**
     * Holds the most recently built form; each loadConsentForm call replaces it.
     */
    static ConsentForm consentForm;

    public static void loadConsentForm(Activity activity, String privacyUrlText) {
        URL privacyUrl = null;
        try {
            // If the text is not a valid URL, the exception is ignored and the builder receives
            // null.
            privacyUrl = new URL(privacyUrlText);
        } catch (MalformedURLException e) {
        }
        consentForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormActivityListener(activity))
                .withNonPersonalizedAdsOption()
                .withAdFreeOption().build();
        // Offers non-personalized and ad-free choices besides personalized; load() starts loading,
        // and the listener receives the outcome.
        consentForm.load();
    }
}
