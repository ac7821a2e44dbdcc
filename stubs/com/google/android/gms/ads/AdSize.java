/** Stand-in for Google Mobile Ads' AdSize: a banner size in dp, made by the anchored adaptive rule. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Anchored adaptive banner for the given width: 90dp high from 728dp wide, else 50dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // The context is ignored here, while the SDK also uses the screen's height to work out the
        // adaptive height.
        return new AdSize(widthDp, widthDp >= 728 ? 90 : 50);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp;
    }
}
