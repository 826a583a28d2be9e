// Stand-in for an ad network's banner size; BANNER is the standard banner, 50 px high.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Holds only a height, while the Google Mobile Ads BANNER is 320 by 50 density-independent
     * pixels.
     */
    public static final AdSize BANNER = new AdSize(50);

    public final int height;

    public AdSize(int height) {
        this.height = height;
    }
}
