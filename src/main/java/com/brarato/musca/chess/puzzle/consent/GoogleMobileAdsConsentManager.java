/*
 * Wraps the User Messaging Platform consent flow for ads behind a lazily created singleton.
 * gatherConsent first refreshes consent information, then loads and shows the consent form only
 * when the platform requires it, and reports to the listener from the update-failure path or the
 * form path, passing the FormError through. canRequestAds and the privacy-option checks read the
 * stored consent information.
 */
package com.brarato.musca.chess.puzzle.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {

    /**
     * Built from the context of the first getInstance call; contexts passed later are ignored.
     */
    private static GoogleMobileAdsConsentManager instance;

    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }

        return instance;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    public void gatherConsent(
            Activity activity, OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {
        // Default parameters, with no debug or age-related settings.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> loadAndShowConsentForm(activity, onConsentGatheringCompleteListener),
                e -> notifyConsentGatheringComplete(onConsentGatheringCompleteListener, e));
    }

    /**
     * Not simply the negation of isPrivacyOptionsRequired: while the status is still UNKNOWN, both
     * methods return false.
     */
    public boolean isPrivacyOptionsNotRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
        == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }

    /**
     * Runs after a successful consent info update; the platform decides whether a form appears,
     * and the listener is called either way.
     */
    private static void loadAndShowConsentForm(
            Activity activity, OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                e -> notifyConsentComplete(onConsentGatheringCompleteListener, e));
    }

    /**
     * Forwards the form result unchanged, the same as notifyConsentGatheringComplete does for
     * update failures.
     */
    private static void notifyConsentComplete(OnConsentGatheringCompleteListener listener, FormError e) {
        listener.consentGatheringComplete(e);
    }

    private static void notifyConsentGatheringComplete(
            OnConsentGatheringCompleteListener onConsentGatheringCompleteListener, FormError e
    ) {
        onConsentGatheringCompleteListener.consentGatheringComplete(e);
    }
}
