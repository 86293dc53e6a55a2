/*
 * Holds the static hook for a closed interstitial, and the log tag that tests count its calls
 * under.
 */
package org.cocos2dx.cpp;

import android.util.Log;

public class FunctionLibrary {
    public static String tag = "FunctionLibrary";

    // The game's C++ side, which hears of ad events, is not part of this project: the event is
    // logged.
    public static void onInterstitialClosed() {
        Log.i(tag, "interstitial closed");
    }
}
