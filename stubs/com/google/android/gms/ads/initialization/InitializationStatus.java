/** Stand-in for Google Mobile Ads' InitializationStatus: carries no adapter states, as there are none. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
