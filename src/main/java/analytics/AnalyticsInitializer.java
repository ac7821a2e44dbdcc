/*
 * Building one instance logs one AppOpen event, tagged with the activity's class name.
 */
package analytics;

import android.app.Activity;

/**
 * Starts the analytics session for the screen the app opens on, recording the app's start.
 */
public class AnalyticsInitializer {
    public AnalyticsInitializer(Activity activity) {
        new AnalyticsLogger(activity).logEvent("AppOpen", true);
    }
}
