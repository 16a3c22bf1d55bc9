/*
 * Stateless helpers for views, display units, WebView settings and toasts; the toast uses the
 * application context kept by WudiAd.init.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenrovik.ads.WudiAd;

public final class Views {
    private Views() {
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        // A view with no parent, or with a parent that is not a ViewGroup, is left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * dp in pixels of the context's display, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the value: 10 dp at density 2.75 is 27.5, plus 0.5 is
        // 28.0, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getUserAgent(WebView webView) {
        return webView.getSettings().getUserAgentString();
    }

    public static void toast(String message) {
        Toast.makeText(WudiAd.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
