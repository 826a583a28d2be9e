// Stand-in for an ad network's ad request and its builder. The request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Has no setters, unlike the Google Mobile Ads builder, which takes keywords and network
     * extras.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
