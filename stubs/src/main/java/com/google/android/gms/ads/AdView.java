/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView (an ad service, not rebuilt): a plain
 * View that answers loadAd as AdRequest describes and tells its listener nothing once destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String mAdUnitId = null;
    private AdSize mAdSize = null;
    private AdListener mAdListener = null;
    private boolean mDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The SDK throws IllegalStateException if the ad size or unit id is unset before loadAd; this
     * stub checks neither and ignores the request.
     */
    public void loadAd(AdRequest request) {
        final boolean fills = AdRequest.fills(mAdUnitId);
        AdRequest.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    AdRequest.tell(mAdListener, fills);
                }
            }
        });
    }

    // This stand-in never refreshes a banner, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
    }
}
