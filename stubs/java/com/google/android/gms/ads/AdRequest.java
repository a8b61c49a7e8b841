/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not served by the registries).
 * It carries nothing: no ad is ever requested from a network.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
