/*
 * Builds the AdmobLibrary on the activity's frame with a banner unit id and an interstitial unit
 * id, then starts the banner and the first interstitial request. It forwards pause, resume and
 * destroy to the library, and on destroy it does so before the activity's own teardown.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    AdmobLibrary mAdmobLibrary = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdmobLibrary = new AdmobLibrary(this, mFrameLayout,
                "ca-app-pub-3940256099942544/6300978111", "ca-app-pub-3940256099942544/1033173712");
        mAdmobLibrary.startLoadAds();
        mAdmobLibrary.doRequestFullAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdmobLibrary.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdmobLibrary.onResume();
    }

    @Override
    protected void onDestroy() {
        mAdmobLibrary.onDestroy();
        super.onDestroy();
    }
}
