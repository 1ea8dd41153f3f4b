package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads' ad request.
 */

public final class AdRequest {
    /** Error code an ad listener gets when the network failed. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    /**
     * Only build exists here; the library's builder also adds keywords, test devices and extras.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
