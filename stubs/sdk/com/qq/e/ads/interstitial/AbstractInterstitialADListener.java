/*
 * Stand-in for the Tencent ad SDK (GDT), which cannot be had here. It declares only the members
 * the app calls. There is no ad network here: loadAD always answers onNoAD.
 */
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

/** Interstitial listener. Note the spelling onADReceive (with the e). */
public abstract class AbstractInterstitialADListener {
    public AbstractInterstitialADListener() {
    }

    public abstract void onNoAD(AdError error);

    public abstract void onADReceive();
}
