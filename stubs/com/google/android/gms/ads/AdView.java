// Stand-in for an ad network's banner view. Ad services are not rebuilt: it shows a plain box with
// the word "Ad" and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Extends TextView, unlike the Google Mobile Ads AdView, a ViewGroup that hosts the loaded ad.
 */
public class AdView extends TextView {
    public String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Can be called any number of times here, while the Google Mobile Ads view throws if its ad
     * size is set twice.
     */
    public void setAdSize(AdSize size) {
        setHeight(size.height);
    }

    /**
     * Stores the id without checks, while the Google Mobile Ads view throws if the ad unit id is
     * set a second time, and again in loadAd when size or id is missing.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // Loads the request: the stand-in has nothing to load.
    public void loadAd(AdRequest request) {
    }
}
