/* Stand-in for the Google Mobile Ads SDK's AdListener (an ad service, not rebuilt): each event does nothing. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
