/*
 * Robolectric tests of AdmobLibrary, run with the stub ad classes: an ad unit id of AdMob's form
 * fills, any other fails, and every result is posted to the main looper. Each test starts from a
 * set-up AppActivity whose own library has already put a loaded banner in the frame and loaded an
 * interstitial. The tests then build more libraries on that same frame, so child counts and log
 * counts include the activity's share. Results are read from the library's package fields and from
 * log lines under its tag, and calls the game would make go through the GL thread helper.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdmobLibraryTest {
    private static final String UNIT = "ca-app-pub-3940256099942544/6300978111";
    private static final String SECONDARY = "ca-app-pub-3940256099942544/1033173712";
    /**
     * It has no slash and ten-digit part, so AdRequest.fills rejects it and every load with it
     * fails as an invalid request.
     */
    private static final String MALFORMED = "ca-app-pub-3940256099942544";

    private AppActivity activity;
    private FrameLayout frame;

    @Before
    public void setUp() {
        // The flag is static and outlives the last test's instances, so it is cleared before
        // onCreate makes the activity's first interstitial request.
        AdmobLibrary.m_isFullAdRequesting = false;
        // setup() runs onCreate through onResume, so the activity's library has asked for its
        // banner and its interstitial; idle() then delivers both loads.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        frame = activity.mAdmobLibrary.m_frameTarget;
        idle();
    }

    private static void idle() {
        // Runs every callback queued on the main looper; the stubs post load and close results
        // there, so no listener fires until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdmobLibrary create(String bannerId, String fullId) {
        return new AdmobLibrary(activity, frame, bannerId, fullId);
    }

    /**
     * Counts exact matches among all lines logged under the library tag in this test, whichever
     * instance wrote them.
     */
    private static int count(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdmobLibrary.tag)) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The GL thread is a single thread, so once the latch opens, every task queued there earlier
     * has also run; the five-second wait stops a hung task from blocking the test.
     */
    private void onGLThread(final Runnable runnable) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(() -> {
            runnable.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Only valid once a banner view exists and has FrameLayout parameters.
     */
    private static int gravity(AdmobLibrary lib) {
        return ((FrameLayout.LayoutParams) lib.m_adView.getLayoutParams()).gravity;
    }

    @Test
    public void startLoadAdsLoadsOneBottomCentreBanner() {
        AdmobLibrary lib = activity.mAdmobLibrary;
        AdView banner = lib.m_adView;
        // Loaded during setUp; with no placement calls the banner sits centred at the bottom.
        assertTrue(lib.m_isBannerLoaded);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, gravity(lib));
        // A second start keeps the same view and adds no child.
        lib.startLoadAds();
        assertSame(banner, lib.m_adView);
        assertEquals(1, frame.getChildCount());

        // An empty banner id, or a check listener answering false, leaves m_adView null; setting
        // the alignment on a library with no banner must not fail.
        AdmobLibrary noId = create("", UNIT);
        noId.startLoadAds();
        noId.setHorizontalAlignment(2);
        AdmobLibrary vetoed = create(UNIT, UNIT);
        vetoed.setBannerCheckListener(() -> false);
        vetoed.startLoadAds();
        assertNull(noId.m_adView);
        assertNull(vetoed.m_adView);
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void bannerHeightCountsOnlyWhileVisible() {
        // A library that never started reports a height of zero.
        assertEquals(0f, create(UNIT, UNIT).getBannerHeight(), 0f);
        AdmobLibrary lib = activity.mAdmobLibrary;
        assertEquals(View.GONE, lib.m_adView.getVisibility());
        assertEquals(0f, lib.getBannerHeight(), 0f);

        lib.setBannerVisible(true);
        assertEquals(View.VISIBLE, lib.m_adView.getVisibility());
        assertTrue(lib.getBannerHeight() > 0f);
        // On a screen 640 dp high at density 2 this is 50 dp, that is 100 px.
        assertEquals(AdSize.SMART_BANNER.getHeightInPixels(activity), lib.getBannerHeight(), 0f);

        lib.setBannerVisible(false);
        assertEquals(View.GONE, lib.m_adView.getVisibility());
        assertEquals(0f, lib.getBannerHeight(), 0f);
    }

    @Test
    public void placementFollowsTopChoiceAndAlignment() throws InterruptedException {
        final AdmobLibrary lib = create(UNIT, UNIT);
        // The calls arrive on the GL thread, as they would from the game; idle() then runs the
        // main-looper work, including the load result, before the view is checked.
        onGLThread(() -> {
            lib.startLoadAds();
            lib.setBannerIsTop(true);
        });
        idle();
        assertTrue(lib.m_isBannerLoaded);
        assertNotEquals(Gravity.BOTTOM, gravity(lib) & Gravity.VERTICAL_GRAVITY_MASK);

        // Alignment codes are 0 left, 1 centre, 2 right and 3 fill, and any other value such as 7
        // also fills; 1 comes last so the centre is back before the top choice is undone.
        int[][] alignments = {
                {0, Gravity.LEFT}, {2, Gravity.RIGHT}, {3, Gravity.FILL_HORIZONTAL},
                {7, Gravity.FILL_HORIZONTAL}, {1, Gravity.CENTER_HORIZONTAL}};
        for (int[] alignment : alignments) {
            lib.setHorizontalAlignment(alignment[0]);
            assertEquals(alignment[1] | Gravity.TOP, gravity(lib));
        }
        lib.setBannerIsTop(false);
        // Turning top off restores the default placement and keeps the last alignment.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, gravity(lib));
    }

    @Test
    public void loadFailureLogsTheReason() {
        // The private listener is called directly, so no load happens and each code logs its
        // reason once; NO_FILL, for example, logs "No fill".
        AdListener listener = ReflectionHelpers.getField(create(UNIT, UNIT), "mBannerListener");
        int[] codes = {AdRequest.ERROR_CODE_INTERNAL_ERROR, AdRequest.ERROR_CODE_INVALID_REQUEST,
                AdRequest.ERROR_CODE_NETWORK_ERROR, AdRequest.ERROR_CODE_NO_FILL};
        String[] reasons = {"Internal error", "Invalid request", "Network Error", "No fill"};
        for (int i = 0; i < codes.length; i++) {
            listener.onAdFailedToLoad(codes[i]);
            assertEquals(1, count("banner onAdFailedToLoad->reason:" + reasons[i]));
        }
    }

    @Test
    public void failedBannerFallsBackToTheSecondaryUnitOnce() {
        AdmobLibrary bothMalformed = create(MALFORMED, UNIT);
        bothMalformed.setSecondaryUnitIds(MALFORMED, null);
        bothMalformed.startLoadAds();
        idle();
        assertFalse(bothMalformed.m_isBannerLoaded);
        // Both banner ids fail, giving one invalid-request line per unit and no third attempt.
        assertEquals(2, count("banner onAdFailedToLoad->reason:Invalid request"));

        AdmobLibrary lib = create(MALFORMED, UNIT);
        lib.setSecondaryUnitIds(SECONDARY, null);
        lib.startLoadAds();
        idle();
        // The primary id fails, then the secondary id loads and becomes the view's unit id.
        assertTrue(lib.m_isBannerLoaded);
        assertEquals(SECONDARY, lib.m_adView.getAdUnitId());
        // The frame holds the activity's banner plus the views added by the two libraries built
        // here.
        assertEquals(3, frame.getChildCount());
    }

    @Test
    public void listedKitKatDevicesGetNoAds() {
        // Forces API 19 and a listed device name, so no banner is made and no interstitial request
        // starts; "note" at the same level gets both.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        ShadowBuild.setDevice("mediapad t1");
        AdmobLibrary excluded = create(UNIT, UNIT);
        excluded.startLoadAds();
        excluded.doRequestFullAd();
        assertNull(excluded.m_adView);
        assertFalse(AdmobLibrary.m_isFullAdRequesting);

        ShadowBuild.setDevice("note");
        AdmobLibrary lib = create(UNIT, UNIT);
        lib.startLoadAds();
        lib.doRequestFullAd();
        assertNotNull(lib.m_adView);
        assertTrue(AdmobLibrary.m_isFullAdRequesting);
    }

    @Test
    public void doRequestFullAdLoadsOnceAndHonoursTheCheckListener() {
        AdmobLibrary lib = create(UNIT, UNIT);
        lib.doRequestFullAd();
        lib.doRequestFullAd();
        idle();
        assertTrue(lib.isFullAdLoaded());
        lib.doRequestFullAd();
        // Two lines: the activity's request from setUp and lib's first. The repeat while the
        // static flag is set, and the call once an ad is loaded, log nothing.
        assertEquals(2, count("doRequestFullAd"));

        // A check listener answering false stops the show, so the loaded ad stays loaded.
        lib.setFullCheckListener(() -> false);
        lib.doShowFullAd();
        assertTrue(lib.m_FirstFullAdUnit.isLoaded());
        AdmobLibrary vetoed = create(UNIT, UNIT);
        vetoed.setFullCheckListener(() -> false);
        // The veto stops the request before the flag is set or anything is logged.
        vetoed.doRequestFullAd();
        assertFalse(AdmobLibrary.m_isFullAdRequesting);
        assertEquals(2, count("doRequestFullAd"));
    }

    @Test
    public void doShowFullAdShowsWhicheverUnitLoaded() {
        // The first full unit id fails, so isFullAdLoaded comes from the secondary unit, and
        // showing uses that unit.
        AdmobLibrary lib = create(UNIT, MALFORMED);
        lib.setSecondaryUnitIds(null, SECONDARY);
        lib.doRequestFullAd();
        idle();
        assertTrue(lib.isFullAdLoaded());
        assertTrue(lib.m_SecondaryFullAdUnit.isLoaded());
        lib.doShowFullAd();
        assertFalse(lib.m_SecondaryFullAdUnit.isLoaded());
        idle();

        // The activity's library has its first unit loaded from setUp. The second show comes
        // before idle(), so neither the close nor the next load has arrived, and it logs "no full
        // ad".
        lib = activity.mAdmobLibrary;
        lib.doShowFullAd();
        assertFalse(lib.m_FirstFullAdUnit.isLoaded());
        lib.doShowFullAd();
        assertEquals(1, count("no full ad"));
    }

    @Test
    public void closingTheInterstitialTellsTheGameOnTheGLThreadAndLoadsTheNext() throws InterruptedException {
        final Semaphore glThreadHeld = new Semaphore(0);
        // Blocks the single GL thread, so anything the library queues there waits behind this
        // task.
        activity.runOnGLThread(glThreadHeld::acquireUninterruptibly);
        AdmobLibrary lib = activity.mAdmobLibrary;
        lib.doShowFullAd();
        idle();
        // idle() delivered the close and the next load, but the game's hook is still queued on the
        // blocked GL thread.
        assertTrue(ShadowLog.getLogsForTag(FunctionLibrary.tag).isEmpty());
        assertTrue(lib.isFullAdLoaded());

        glThreadHeld.release();
        // This empty task is queued after the hook, so when it finishes the hook has run and
        // logged once.
        onGLThread(() -> { });
        assertEquals(1, ShadowLog.getLogsForTag(FunctionLibrary.tag).size());
    }

    @Test
    public void failedRoundsAreCountedUpToTheLimit() {
        // Without a secondary full id, a failed load clears the flag but does not count as a
        // failed round.
        AdmobLibrary lib = create(UNIT, MALFORMED);
        lib.doRequestFullAd();
        idle();
        assertFalse(AdmobLibrary.m_isFullAdRequesting);
        assertEquals(0, lib.m_FullTotalFailTimes);

        lib.setSecondaryUnitIds(null, MALFORMED);
        // With both units malformed, each round fails twice and adds one to the count, up to the
        // limit.
        for (int round = 1; round <= AdmobLibrary.MAX_FULL_TOTAL_FAIL_TIMES; round++) {
            lib.doRequestFullAd();
            idle();
            assertFalse(AdmobLibrary.m_isFullAdRequesting);
            assertEquals(round, lib.m_FullTotalFailTimes);
        }
        // Past the limit, a request logs the limit message.
        lib.doRequestFullAd();
        assertEquals(1, count("Match the full ads total fail times!"));

        AdmobLibrary loading = create(UNIT, UNIT);
        // One short of the limit, a successful load resets the count to 0.
        loading.m_FullTotalFailTimes = AdmobLibrary.MAX_FULL_TOTAL_FAIL_TIMES - 1;
        loading.doRequestFullAd();
        idle();
        assertEquals(0, loading.m_FullTotalFailTimes);
    }
}
