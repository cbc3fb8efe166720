/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump): request parameters with
 * an empty builder, as the app builds them.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    /**
     * Unlike UMP's builder, this one offers no option setters.
     */
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
