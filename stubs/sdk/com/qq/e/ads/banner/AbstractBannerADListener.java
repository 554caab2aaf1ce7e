/*
 * Stand-in for the Tencent ad SDK (GDT), which cannot be had here. It declares only the members
 * the app calls. There is no ad network here: loadAD always answers onNoAD.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

/** Banner listener. Note the SDK's spelling onADReceiv. */
public abstract class AbstractBannerADListener {
    public AbstractBannerADListener() {
    }

    public abstract void onNoAD(AdError error);

    public abstract void onADReceiv();
}
