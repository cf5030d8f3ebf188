// Stand-in for the Yandex Mobile Ads SDK: banner size in dp; sticky banners are 50 high below 728 dp wide, else 90.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width, width < 728 ? 50 : 90);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
