// Stand-in for an ad network's banner view. Ad services are not rebuilt: it shows a plain box with
// the word "Ad" and loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Extends TextView, unlike the Audience Network AdView, which is a RelativeLayout that holds the
 * fetched ad.
 */
public class AdView extends TextView {
    public String placementId;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setText("Ad");
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setHeight(size.height);
    }

    /**
     * Empty, where the Audience Network view fetches and shows an ad for placementId.
     */
    public void loadAd() {
    }
}
