/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not rebuilt). It also holds
 * how this stand-in answers a load: an ad unit id of AdMob's form fills, any other is an invalid
 * request; the listener hears of it later on the main thread, never from inside loadAd.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * The real SDK has no such check: fill or failure comes back from the ad server for the
     * request sent.
     */
    static boolean fills(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d{16}/\\d{10}");
    }

    static void tell(AdListener listener, boolean fills) {
        if (listener == null) {
            return;
        }
        if (fills) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
