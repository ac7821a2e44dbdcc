/*
 * Construction does all the work, and the object keeps no state.
 */
package ads;

import android.app.Activity;
import android.content.Intent;

/**
 * The Lollipop-and-later half of AdManager.init: sets the ads SDK going, starts the given intent
 * and finishes the activity when there is one, then loads the interstitial on the UI thread.
 */
public class AdsSdkInitializer {
    public AdsSdkInitializer(Activity activity, Intent intent) {
        AdManager.initMobileAds(activity);
        // With a null intent the current activity stays open. Only the SDK start and the
        // interstitial load happen.
        if (intent != null) {
            activity.startActivity(intent);
            activity.finish();
        }
        // Posted through runOnUiThread, so the load runs on the main thread even when the
        // constructor is called from another thread.
        activity.runOnUiThread(AdManager::loadInterstitial);
    }
}
