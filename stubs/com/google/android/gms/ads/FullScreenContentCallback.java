/** Stand-in for Google Mobile Ads' FullScreenContentCallback: full-screen ad events, empty until overridden. */
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
