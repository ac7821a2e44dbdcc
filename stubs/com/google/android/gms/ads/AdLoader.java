/** Stand-in for Google Mobile Ads' AdLoader: no ad server here, so every native load reports failure. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports "no fill" to the ad listener on the main thread; the native listener is never called. */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill: no ad server"));
            }
        });
    }

    public static class Builder {
        private AdListener adListener;

        /**
         * The context and ad unit id are ignored in this stub, while the SDK's builder uses them
         * to address its requests.
         */
        public Builder(Context context, String adUnitId) {
        }

        /** No native ad is ever loaded, so the listener is not kept. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are dropped here, while the SDK applies them to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
