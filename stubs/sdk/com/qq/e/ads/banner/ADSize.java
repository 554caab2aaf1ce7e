/*
 * Stand-in for the Tencent ad SDK (GDT), which cannot be had here. It declares only the members
 * the app calls. There is no ad network here: loadAD always answers onNoAD.
 */
package com.qq.e.ads.banner;

/** Banner sizes; only BANNER is used. */
public final class ADSize {
    public static final ADSize BANNER = new ADSize(-1, 50);

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
