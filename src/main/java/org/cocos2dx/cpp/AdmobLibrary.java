/*
 * Manages Google Mobile Ads banner and interstitial ads on top of a Cocos2d-x activity, and falls
 * back to a secondary ad unit id when the primary one fails to load. The constructor stores the
 * activity, the host frame and the primary ids, and setSecondaryUnitIds optionally adds fallback
 * ids. startLoadAds builds the banner once on the UI thread through requestBanner, while
 * doRequestFullAd and impRequestFullAd load an interstitial that doShowFullAd later shows.
 * MyAdListener callbacks change the shared flags (ready, requesting, secondary-in-use,
 * banner-loaded) that the request and show methods check. Closing an interstitial requests the
 * next one, so requests chain after each show.
 */
package org.cocos2dx.cpp;

import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobLibrary {
    /**
     * Optional gate for banners: when set and isStart returns false, startLoadAds returns without
     * creating anything.
     */
    interface BannerCheckListener {
        boolean isStart();
    }

    /**
     * Optional gate for interstitials, checked by both doRequestFullAd and doShowFullAd.
     */
    interface FullCheckListener {
        boolean isStart();
    }

    private BannerCheckListener mBannerCheckListener = null;
    private FullCheckListener mFullCheckListener = null;

    //define a full popup limit fail times
    public static int MAX_FULL_TOTAL_FAIL_TIMES = 20;
    /**
     * Static, so all instances share it. It is set when an interstitial request starts and cleared
     * on success or on the last failure of a round, and it blocks new rounds while true.
     */
    static public boolean m_isFullAdRequesting = false;

    enum AdmobShowType {
        Banner, Full
    }

    /**
     * Set once by startLoadAds and never cleared, so later startLoadAds calls return early; the
     * banner setters also do nothing until it is set.
     */
    private boolean isBannerStartLoaded = false;

    private String mSecondaryBannerId = null;
    public String mSecondaryFullId = null;

    /**
     * One listener per ad kind, reused across every request; the interstitial listener is attached
     * again before each load because failures detach it.
     */
    private MyAdListener mBannerListener = new MyAdListener(AdmobShowType.Banner);
    public MyAdListener mFullListener = new MyAdListener(AdmobShowType.Full);
    public Cocos2dxActivity mContext;

    /**
     * Created lazily on the first primary request and reused afterwards; the secondary unit below
     * works the same way.
     */
    public InterstitialAd m_FirstFullAdUnit = null;
    public int m_FullLoadTimes = 0;
    /**
     * Counts interstitial rounds that ended in failure and is reset to 0 by any successful
     * interstitial load.
     */
    public int m_FullTotalFailTimes = 0;
    /**
     * Horizontal part of the banner gravity, OR-ed with TOP or BOTTOM taken from m_isBannerAtTop.
     */
    public int m_HorizontalPos = Gravity.CENTER_HORIZONTAL;
    public InterstitialAd m_SecondaryFullAdUnit = null;

    public AdView m_adView = null;
    public boolean m_bannerVisible = false;
    public FrameLayout m_frameTarget = null;
    private String m_googleBannerId = null;
    public String m_googleFullAdId = null;
    public FrameLayout.LayoutParams m_layoutInfo;
    public boolean m_isBannerAtTop = false;
    public boolean m_isBannerLoaded = false;
    /**
     * True while a loaded interstitial is waiting to be shown; cleared by doShowFullAd and by load
     * failures.
     */
    public boolean m_isFullAdFinished = false;
    private boolean m_isSecondaryBannerUsed = false;
    /**
     * Chooses which interstitial unit impRequestFullAd loads and doShowFullAd shows.
     */
    public boolean m_isSecondaryFullUsed = false;

    public static String tag = "AdmobLibrary";

    public AdmobLibrary(Cocos2dxActivity context, FrameLayout frameTarget, String googleBannerId, String googleFullAdId) {
        this.mContext = context;
        this.m_frameTarget = frameTarget;
        this.m_googleBannerId = googleBannerId;
        this.m_googleFullAdId = googleFullAdId;
    }

    public void setSecondaryUnitIds(String secondaryBannerId, String secondaryFullId) {
        this.mSecondaryBannerId = secondaryBannerId;
        this.mSecondaryFullId = secondaryFullId;
    }

    /**
     * Case-insensitive substring match of Build.DEVICE against the list, so any device name that
     * contains "l90" in any letter case matches.
     */
    private boolean isExcludedDevice() {
        String[] devices = new String[]{
                "Galaxy Tab4 7.0",
                "Galaxy Core",
                "Galaxy Core 2",
                "Galaxy Grand2",
                "Tab 2 A7-30HC",
                "Galaxy Note 8.0",
                "L90",
                "Galaxy Note2",
                "Galaxy Ace4",
                "Galaxy Tab3V 7.0",
                "CHC-U23",
                "Galaxy S4 mini",
                "MediaPad",
                "Galaxy Tab3 7.0",
                "L20"
        };
        String deviceName = Build.DEVICE.toLowerCase();
        for (int i = 0; i < devices.length; ++i) {
            String name = devices[i].toLowerCase();
            if (deviceName.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Guards run in this order: KitKat device exclusion, the check listener, then the once-only
     * flag. The flag is set even when no banner id exists, so a call with an empty id still uses
     * up the single start.
     */
    public void startLoadAds() {
        //Skip ads on excluded KitKat devices
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (isExcludedDevice()) {
                return;
            }
        }

        if (mBannerCheckListener != null) {
            if (!mBannerCheckListener.isStart())
                return;
        }
        if (isBannerStartLoaded) {
            return;
        }

        isBannerStartLoaded = true;

        // The AdView must be created on the UI thread, so requestBanner is posted there.
        if (m_googleBannerId != null && !m_googleBannerId.isEmpty()) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestBanner(true);
                }
            });
        }
    }

    /**
     * The listener is detached before destroy so that no callback reaches a view that is being
     * torn down.
     */
    public void onDestroy() {
        if (isBannerStartLoaded && m_adView != null) {
            m_adView.setAdListener(null);
            m_frameTarget.removeView(m_adView);
            m_adView.destroy();
            m_adView = null;
        }
    }

    public void onPause() {
        if (m_adView != null)
            m_adView.pause();
    }


    public void onResume() {
        if (m_adView != null)
            m_adView.resume();
    }

    /**
     * The ready flag is checked here to exit early, then checked again on the UI thread because a
     * callback may change it in between.
     */
    public void doShowFullAd() {
        if (mFullCheckListener != null) {
            if (!mFullCheckListener.isStart())
                return;
        }

        if (!m_isFullAdFinished) {
            Log.i(tag, "no full ad");
            return;
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_isFullAdFinished) {
                    if (m_isSecondaryFullUsed == false && m_FirstFullAdUnit != null && m_FirstFullAdUnit.isLoaded()) {
                        m_FirstFullAdUnit.show();
                    } else if (m_isSecondaryFullUsed == true && m_SecondaryFullAdUnit != null && m_SecondaryFullAdUnit.isLoaded()) {
                        m_SecondaryFullAdUnit.show();
                    }
                }
                // Both flags are reset even when nothing was shown, for example when the unit
                // reports not loaded, so that the next doRequestFullAd is not blocked by a stale
                // ready flag.
                m_isFullAdFinished = false;
                m_isSecondaryFullUsed = false;
            }
        });
    }

    /**
     * Each new round starts from the primary unit. It is refused once MAX_FULL_TOTAL_FAIL_TIMES
     * failed rounds have built up, or while an ad is already ready or in flight.
     */
    public void doRequestFullAd() {
        if (mFullCheckListener != null) {
            if (!mFullCheckListener.isStart())
                return;
        }
        //Skip ads on excluded KitKat devices
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (isExcludedDevice()) {
                return;
            }
        }

        if (m_FullTotalFailTimes >= MAX_FULL_TOTAL_FAIL_TIMES) {
            Log.i(tag, "Match the full ads total fail times!");
            return;
        }

        if (m_isFullAdFinished || m_isFullAdRequesting) {
            return;
        }

        m_isSecondaryFullUsed = false;
        m_isFullAdRequesting = true;
        Log.i(tag, "doRequestFullAd");
        impRequestFullAd();
    }

    /**
     * Loads whichever unit m_isSecondaryFullUsed selects and is called again from onAdFailedToLoad
     * to retry on the secondary unit.
     */
    public void impRequestFullAd() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_isSecondaryFullUsed == false) {
                        if (m_FirstFullAdUnit == null) {
                            m_FirstFullAdUnit = new InterstitialAd(mContext);
                            m_FirstFullAdUnit.setAdUnitId(m_googleFullAdId);
                        }
                        m_FirstFullAdUnit.setAdListener(mFullListener);
                        m_FirstFullAdUnit.loadAd(getAdRequest(true));
                    } else {
                        if (m_SecondaryFullAdUnit == null) {
                            m_SecondaryFullAdUnit = new InterstitialAd(mContext);
                            m_SecondaryFullAdUnit.setAdUnitId(mSecondaryFullId);
                        }
                        m_SecondaryFullAdUnit.setAdListener(mFullListener);
                        m_SecondaryFullAdUnit.loadAd(getAdRequest(true));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //=== banner ===
    public void setBannerIsTop(final boolean isTop) {
        // The top/bottom choice is stored even before the view exists, so the first onAdLoaded can
        // apply it.
        if (!isBannerStartLoaded)
            return;

        m_isBannerAtTop = isTop;
        if (null == m_adView)
            return;

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, right alignment at the top gives Gravity.RIGHT | Gravity.TOP.
                m_layoutInfo.gravity = m_HorizontalPos | (m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM);
                updateLayout(m_layoutInfo);
            }
        });
    }

    /**
     * The state is kept only once a view exists. Because requestBanner calls this method with the
     * stored value, which starts as false, a new banner stays GONE until setBannerVisible(true) is
     * called.
     */
    public void setBannerVisible(final boolean isVisible) {
        if (!isBannerStartLoaded)
            return;

        if (null == m_adView)
            return;

        m_bannerVisible = isVisible;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because onDestroy may clear the view before this runnable runs.
                if (m_adView != null)
                    m_adView.setVisibility(m_bannerVisible ? View.VISIBLE : View.GONE);
            }
        });

    }

    //=== show banner ===
    public float getBannerHeight() {
        // Returns the standard SMART_BANNER pixel height for this context while the view is
        // visible and 0 otherwise; the loaded ad's actual size is not measured.
        if (!isBannerStartLoaded)
            return 0.0f;
        float result = 0.0f;
        if (mContext != null && m_adView != null) {
            if (m_adView.getVisibility() == View.VISIBLE) {
                result = AdSize.SMART_BANNER.getHeightInPixels(mContext);
            }
        }

        return result;
    }

    /**
     * 0 means left, 1 center, 2 right and 3 fill; any other value keeps the current horizontal
     * position but still reapplies the gravity. Nothing happens before requestBanner has created
     * the layout params.
     */
    public void setHorizontalAlignment(final int alignment) {
        if (!isBannerStartLoaded)
            return;

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == m_layoutInfo)
                    return;

                if (alignment == 0) {	//left
                    m_HorizontalPos = Gravity.LEFT;
                    updateLayout(m_layoutInfo);
                }
                //center
                else if (alignment == 1) {
                    m_HorizontalPos = Gravity.CENTER_HORIZONTAL;
                } else if (alignment == 2) {	//right
                    m_HorizontalPos = Gravity.RIGHT;
                } else if (alignment == 3) {
                    m_HorizontalPos = Gravity.FILL_HORIZONTAL;
                }

                m_layoutInfo.gravity = m_HorizontalPos | (m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM);

                updateLayout(m_layoutInfo);
            }
        });
    }

    /**
     * Reports the ready flag, which is set only by a successful interstitial load.
     */
    public boolean isFullAdLoaded() {
        return m_isFullAdFinished;
    }

    /**
     * One class serves both ad kinds and branches on mShowType.
     */
    class MyAdListener extends AdListener {
        AdmobShowType mShowType = AdmobShowType.Banner;

        MyAdListener(AdmobShowType showType) {
            this.mShowType = showType;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            switch (mShowType) {
                case Full: {
                    Log.i(tag, "full onAdLoaded");
                    // A success ends the round: the failure count resets, the in-flight flag
                    // clears and the ad is marked ready.
                    m_FullTotalFailTimes = 0;
                    m_isFullAdRequesting = false;
                    m_isFullAdFinished = true;
                }
                break;
                case Banner: {
                    // Only the first banner load adjusts the layout; later refreshes of the same
                    // view skip it.
                    if (!m_isBannerLoaded) {
                        m_isBannerLoaded = true;
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(tag, String.format("banner recv for unit id: %s !", m_adView.getAdUnitId()));

                                m_frameTarget.requestLayout();
                                m_layoutInfo.gravity |= m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM;
                                m_adView.setLayoutParams(m_layoutInfo);
                            }
                        });
                    }
                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // After any banner has loaded, later failures, such as failed refreshes, are ignored
            // and cause no fallback.
            if (mShowType == AdmobShowType.Banner && m_isBannerLoaded) {
                return;
            }
            // When a secondary id exists and the primary fails, the requesting flag stays true
            // because the retry below continues the same round. It is cleared only when the
            // secondary fails or when no secondary id is set.
            if (mShowType == AdmobShowType.Full) {
                m_isFullAdFinished = false;
                if (mSecondaryFullId != null && !mSecondaryFullId.isEmpty()) {
                    if (m_isSecondaryFullUsed) {
                        m_isFullAdRequesting = false;
                        m_SecondaryFullAdUnit.setAdListener(null);
                    } else {
                        m_FirstFullAdUnit.setAdListener(null);
                    }
                } else {
                    m_isFullAdRequesting = false;
                    m_FirstFullAdUnit.setAdListener(null);
                }
            }

            // Maps the SDK error code to a log text; unknown codes keep the placeholder.
            String reason = "??????";
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    reason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    reason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    reason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    reason = "No fill";
                    break;
                default:
                    break;
            }
            if (mShowType == AdmobShowType.Banner) {
                Log.e(tag, "banner onAdFailedToLoad->reason:" + reason);

                // The banner falls back at most once, and requestBanner(true) rebuilds the view
                // with the secondary id.
                if (!m_isSecondaryBannerUsed && (mSecondaryBannerId != null && !mSecondaryBannerId.isEmpty())) {
                    m_isSecondaryBannerUsed = true;
                    Log.i(tag, "change to secondary banner unit ...");
                    requestBanner(true);
                }
            } else if (mShowType == AdmobShowType.Full) {
                Log.e(tag, "full onAdFailedToLoad->reason:" + reason);

                // Only secondary failures are counted, so with no secondary id the cap is never
                // reached. With one, each fully failed round (primary, then secondary) adds 1, and
                // after 20 such rounds doRequestFullAd stops.
                if (m_isSecondaryFullUsed) {
                    m_FullTotalFailTimes++;
                }

                // The switch happens once per round, because doRequestFullAd resets
                // m_isSecondaryFullUsed to false.
                if (!m_isSecondaryFullUsed && (mSecondaryFullId != null && !mSecondaryFullId.isEmpty())) {
                    m_isSecondaryFullUsed = true;
                    m_FullLoadTimes = 0;

                    Log.i(tag, "change to secondary full unit ...");
                    impRequestFullAd();
                }
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mShowType == AdmobShowType.Full) {
                // The game is notified on the GL thread, where Cocos2d-x game code runs.
                mContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        FunctionLibrary.onInterstitialClosed();
                    }
                });

                // doShowFullAd has already cleared the ready flag, so this preload passes the
                // guard unless a request is still in flight.
                doRequestFullAd();
            }
        }
    }

    /**
     * With isFirst true, any existing view is destroyed and a new one is built for the current id
     * before loading; with false, the existing view only loads again. Any Exception or Throwable
     * during the rebuild is printed and returns before loadAd.
     */
    public void requestBanner(boolean isFirst) {
        if (isFirst) {
            try {
                if (m_adView != null) {
                    m_adView.setAdListener(null);
                    m_frameTarget.removeView(m_adView);
                    m_adView.destroy();
                    m_adView = null;
                }
                m_adView = new AdView(mContext);
                String bannerId = m_isSecondaryBannerUsed ? mSecondaryBannerId : m_googleBannerId;
                m_adView.setAdUnitId(bannerId);
                m_adView.setAdSize(AdSize.SMART_BANNER);
                m_layoutInfo = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The initial gravity is always center-bottom, whatever alignment was stored; the
                // first onAdLoaded then ORs in the stored vertical side.
                m_layoutInfo.gravity = Gravity.CENTER_HORIZONTAL
                        | Gravity.BOTTOM;

                m_adView.setLayoutParams(m_layoutInfo);
                m_adView.setAdListener(mBannerListener);

                m_frameTarget.addView(m_adView);
                setBannerVisible(m_bannerVisible);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }

        m_adView.loadAd(getAdRequest(false));
    }

    public void updateLayout(FrameLayout.LayoutParams layoutInfo) {
        if (m_adView != null) {
            m_adView.setLayoutParams(layoutInfo);
        }
    }

    /**
     * The flag is ignored, and every call builds a plain request.
     */
    public static AdRequest getAdRequest(boolean isTestRequest) {
        return new AdRequest.Builder().build();
    }

    /**
     * True only when running on KitKat (API level 19).
     */
    private static boolean isExcludeFullAdsDevice() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    private static boolean isExcludeBannerAdsDevice() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    /**
     * Replaces any earlier gate; passing null removes the check.
     */
    public void setBannerCheckListener(BannerCheckListener listener) {
        mBannerCheckListener = listener;
    }

    public void setFullCheckListener(FullCheckListener listener) {
        mFullCheckListener = listener;
    }
}
