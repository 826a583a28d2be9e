// Stand-in for an ad network's banner size. Ad services are not rebuilt.
package com.facebook.ads;

public class AdSize {
    /**
     * Holds only a height, where the Audience Network size also carries a width.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    public final int height;

    public AdSize(int height) {
        this.height = height;
    }
}
