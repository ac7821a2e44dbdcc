/** Stand-in for Google Mobile Ads' AdView: no ad server here, so every load reports failure. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** No ad is ever loaded, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** No ad is ever shown, so the size is not kept. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports "no fill" on the main thread to the listener set at that time (none after destroy()). */
    public void loadAd(AdRequest adRequest) {
        // This stub never checks that an ad unit id and size were set, which the SDK's loadAd
        // requires before it loads.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(3, "No fill: no ad server"));
            }
        });
    }

    /** No ad is ever shown, so there is nothing to pause. */
    public void pause() {
    }

    /** No ad is ever shown, so there is nothing to resume. */
    public void resume() {
    }

    /** Drops the listener so a pending load reports to no one. */
    public void destroy() {
        adListener = null;
    }
}
