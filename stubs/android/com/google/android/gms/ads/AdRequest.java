// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): an ad request that no
// ad service receives.
package com.google.android.gms.ads;

/**
 * A request for an ad.
 */
public class AdRequest {

    /** The test device id of emulators. */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    /**
     * Builds an AdRequest.
     */
    public static class Builder {

        /**
         * @param deviceId A device that gets test ads.
         * @return this
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /**
         * @return The request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
