package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces the IAB TCF values stored in the default shared preferences to one ad consent status.
 */
public class IabTcfUtils {

    /**
     * Each call builds a new mutable list, so no caller can change the ids another caller sees.
     * Ids are 1-based positions in the purpose strings.
     */
    private static List getLegitPurposeIds() {
        final List IABTCF_IDS = new ArrayList<>(4);
        IABTCF_IDS.add(2);
        IABTCF_IDS.add(7);
        IABTCF_IDS.add(9);
        IABTCF_IDS.add(10);
        return IABTCF_IDS;
    }

    private static List getRequiredPurposeIds() {
        final List IABTCF_IDS = new ArrayList<>(1);
        IABTCF_IDS.add(1);
        return IABTCF_IDS;
    }

    private static List getAdPurposeIds() {
        final List IABTCF_IDS = new ArrayList<>(3);
        IABTCF_IDS.add(1);
        IABTCF_IDS.add(3);
        IABTCF_IDS.add(4);
        return IABTCF_IDS;
    }

    /**
     * Checks if an IABTCF consent bit is set.
     *
     * @param bits The consent string to check within.
     * @param id   The consent bit number.
     * @return {@code true} if the given consent bit is set, {@code false} otherwise.
     */
    private static boolean isConsentBitSet(final String bits, final int id) {
        // Ids are 1-based while string positions are 0-based, so id 1 reads charAt(0) and id 755
        // reads charAt(754). Ids below 1 or past the end count as unset, so an empty string gives
        // false for every id.
        final int bitIndex = id - 1;
        if (bitIndex < 0 || bitIndex >= bits.length()) {
            return false;
        }
        return bits.charAt(bitIndex) == '1';
    }

    /**
     * Checks if all the given IABTCF consent bits are set.
     *
     * @param ids  A list of ids to check for in {@code bits}
     * @param bits The bits to check in.
     * @return {@code true} if all the given IABTCF ids are set in {@code bits}, {@code false}
     * otherwise.
     */
    private static boolean allConsentBitsSet(final List<Integer> ids, final String bits) {
        // An empty id list returns true because no bit is checked.
        for (Integer id : ids) {
            if (!isConsentBitSet(bits, id))
                return false;
        }
        return true;
    }

    /**
     * True when every id is granted through legitimate interest together with the vendor's
     * legitimate-interest bit, or every id through consent together with the vendor consent bit.
     * The two sources are never mixed per id.
     */
    private static boolean hasLegitOrConsent(final List<Integer> IABTCF_IDS, final String IABTCF_PurposeLegitimateInterests, final boolean IABTCF_VendorLegitimateInterests, final String IABTCF_PurposeConsents, final boolean IABTCF_VendorConsent) {
        return (allConsentBitsSet(IABTCF_IDS, IABTCF_PurposeLegitimateInterests) && IABTCF_VendorLegitimateInterests) || (allConsentBitsSet(IABTCF_IDS, IABTCF_PurposeConsents) && IABTCF_VendorConsent);
    }

    public enum AdConsentStatus {
        PERSONALIZED_ADS, NON_PERSONALIZED_ADS, OTHER_CASE
    }

    /**
     * Missing keys read as empty strings, so with nothing stored every bit is unset and the result
     * is OTHER_CASE.
     */
    public static AdConsentStatus getAdsStatus(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        final String IABTCF_PurposeConsents = sp.getString("IABTCF_PurposeConsents", "");
        final String IABTCF_VendorConsents = sp.getString("IABTCF_VendorConsents", "");
        final String IABTCF_VendorLegitimateInterests = sp.getString("IABTCF_VendorLegitimateInterests", "");
        final String IABTCF_PurposeLegitimateInterests = sp.getString("IABTCF_PurposeLegitimateInterests", "");
        // Consent and legitimate-interest bits of vendor 755
        final boolean IABTCF_VendorConsent = isConsentBitSet(IABTCF_VendorConsents, 755);
        final boolean IABTCF_VendorLegitimateInterest = isConsentBitSet(IABTCF_VendorLegitimateInterests, 755);
        boolean canRequestPersonalizedAds;
        boolean canRequestNonPersonalizedAds;

        List IABTCF_IDS = getLegitPurposeIds();

        canRequestPersonalizedAds = allConsentBitsSet(getAdPurposeIds(), IABTCF_PurposeConsents) && IABTCF_VendorConsent;
        boolean hasLegOrConsent = hasLegitOrConsent(IABTCF_IDS, IABTCF_PurposeLegitimateInterests, IABTCF_VendorLegitimateInterest, IABTCF_PurposeConsents, IABTCF_VendorConsent);
        canRequestNonPersonalizedAds = allConsentBitsSet(getRequiredPurposeIds(), IABTCF_PurposeConsents) && IABTCF_VendorConsent;

        // The personalized set (1, 3, 4) includes the non-personalized set (1), so this order
        // returns the stronger status whenever both hold.
        if (canRequestPersonalizedAds && hasLegOrConsent) {
            return AdConsentStatus.PERSONALIZED_ADS;
        } else if (canRequestNonPersonalizedAds && hasLegOrConsent) {
            return AdConsentStatus.NON_PERSONALIZED_ADS;
        } else {
            return AdConsentStatus.OTHER_CASE;
        }
    }

    /**
     * Reads the "IABTCF_gdprApplies" flag from the default shared preferences.
     *
     * @param context The context used to obtain the SharedPreferences.
     * @return True if the flag equals 1, false otherwise.
     */
    public static boolean isGdprApplicable(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, which counts as not applicable.
        return sp.getInt("IABTCF_gdprApplies", 0) == 1;
    }

}
