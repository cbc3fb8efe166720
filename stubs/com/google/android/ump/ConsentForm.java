/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump): only the form's dismissed
 * listener, which the app passes in.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
