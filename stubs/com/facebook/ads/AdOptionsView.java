// Stand-in for Facebook Audience Network's AdOptionsView: the "AdChoices" mark shown beside an
// ad; here a plain small label.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AdChoices");
        label.setTextSize(10);
        label.setTextColor(Color.rgb(0x61, 0x61, 0x61));
        addView(label);
    }
}
