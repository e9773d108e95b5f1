// Stand-in for the ad service's AdRequest (the real SDK is not served by any registry here):
// a request carries nothing and nothing is fetched.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
