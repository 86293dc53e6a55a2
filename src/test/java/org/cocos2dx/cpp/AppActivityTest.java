/*
 * Runs AppActivity through its lifecycle with Robolectric and checks its frame. After setup the
 * frame holds one hidden AdView, and idling the main looper delivers the first interstitial load.
 * Pausing, stopping and destroying the activity then leaves the frame empty.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Before
    public void setUp() {
        // The flag is static, so a value left by an earlier test would carry into this activity's
        // first request.
        AdmobLibrary.m_isFullAdRequesting = false;
    }

    @Test
    public void startsWithHiddenBannerAndLoadedInterstitial() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        FrameLayout frame = controller.get().mAdmobLibrary.m_frameTarget;
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, frame.getChildAt(0).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().mAdmobLibrary.isFullAdLoaded());

        controller.pause().stop().destroy();
        assertEquals(0, frame.getChildCount());
    }
}
