/*
 * Stand-in for the Tencent ad SDK (GDT), which cannot be had here. It declares only the members
 * the app calls. There is no ad network here: loadAD always answers onNoAD.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

/** loadAD answers onNoAD on the main Looper; show does nothing. */
public class InterstitialAD {
    /** Error code given with onNoAD (no ad network). */
    public static final int NO_AD_ERROR_CODE = 5004;
    public static final String NO_AD_ERROR_MSG = "no ad network here: ad SDK stand-in";

    private final String appId;
    private final String posId;
    private AbstractInterstitialADListener listener;

    /**
     * The Activity is not kept here, whereas the SDK shows its interstitial ad over that Activity.
     */
    public InterstitialAD(Activity activity, String appId, String posId) {
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        final AbstractInterstitialADListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onNoAD(new AdError(NO_AD_ERROR_CODE, NO_AD_ERROR_MSG));
            }
        });
    }

    public void show() {
        // No ad was received, so there is nothing to show.
    }
}
