/*
 * Stand-in for the Tencent ad SDK (GDT), which cannot be had here. It declares only the members
 * the app calls. There is no ad network here: loadAD always answers onNoAD.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qq.e.comm.util.AdError;

/** A plain empty View; loadAD answers onNoAD on the main Looper. */
public class BannerView extends View {
    /** Error code given with onNoAD (no ad network). */
    public static final int NO_AD_ERROR_CODE = 5004;
    public static final String NO_AD_ERROR_MSG = "no ad network here: ad SDK stand-in";

    private final String appId;
    private final String posId;
    private AbstractBannerADListener listener;
    private int refreshSeconds;
    private boolean destroyed;

    /**
     * ADSize is ignored here, whereas the SDK sizes the banner by it.
     */
    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    /** Measures as the SDK's empty banner container does: no height until an ad arrives, and none ever does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /**
     * The interval is stored but never read here, whereas the SDK's banner rotates to a new ad on
     * this interval in seconds.
     */
    public void setRefresh(int seconds) {
        this.refreshSeconds = seconds;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (destroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AbstractBannerADListener l = listener;
                if (!destroyed && l != null) {
                    l.onNoAD(new AdError(NO_AD_ERROR_CODE, NO_AD_ERROR_MSG));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
