// Stand-in for Google's ads SDK (com.google.android.gms.ads), which no registry here serves: no network, no ads.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The height is fixed at 50, unlike the SDK's smart banner, whose height depends on the
     * screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    /** In dp; a width of -1 is the full width. */
    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
