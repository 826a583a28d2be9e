/*
 * Fixes the view's measured size to the width and height given through setDimensions once both are
 * positive; while either is zero or negative it measures as a plain VideoView.
 */
package com.Quavotia.popupplayer.Video_Service.PlayerService;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that measures to the size a popup gives it.
 */
public class VodView extends VideoView {
    public int dimensionWidth;
    public int dimensionHeight;

    public VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensions(int w, int h) {
        dimensionWidth = w;
        dimensionHeight = h;
        // requestLayout makes onMeasure run again, so a new size takes effect without waiting for
        // another layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dimensionWidth > 0 && dimensionHeight > 0) {
            setMeasuredDimension(dimensionWidth, dimensionHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
