/*
 * Stand-in for the ad service's banner view, which is not served to this build. It shows no ad:
 * it keeps the size, unit id and last request it was given, so the app's code runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This only stores the request, while the real AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** True from loadAd until destroy. */
    public boolean isLoaded() {
        return request != null;
    }

    public void destroy() {
        request = null;
    }
}
