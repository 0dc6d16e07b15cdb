package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for the ad SDK's banner view (an ad service, not rebuilt): a grey box showing the
 * word "Ad". It fetches nothing.
 */
public class MaxAdView extends TextView {
    public MaxAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#666666"));
        setBackgroundColor(Color.parseColor("#EEEEEE"));
        setPadding(0, 30, 0, 30);
    }
}
