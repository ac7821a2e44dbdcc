/** Stand-in for Google Mobile Ads' FullScreenContentCallback: full-screen ad events, empty until overridden. */
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    /** The ad was clicked. */
    public void a() {
    }

    /** The ad was dismissed. */
    public void b() {
    }
}
