/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service, not rebuilt): it answers
 * loadAd as AdRequest describes, and show() of a loaded ad stands for the viewer closing it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String mAdUnitId = null;
    private AdListener mAdListener = null;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The SDK throws IllegalStateException when no unit id was set before loadAd; here a null id
     * simply fails.
     */
    public void loadAd(AdRequest request) {
        final boolean fills = AdRequest.fills(mAdUnitId);
        AdRequest.postToMain(new Runnable() {
            @Override
            public void run() {
                mLoaded = fills;
                AdRequest.tell(mAdListener, fills);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        AdRequest.postToMain(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
