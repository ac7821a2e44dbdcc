/*
 * The source tag is fixed once per logger, and nothing is buffered or sent anywhere else.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's analytics events and screen views, tagged with the screen that logged them.
 * They go to the log.
 */
public class AnalyticsLogger {
    private static final String TAG = "Analytics";
    private final String source;

    public AnalyticsLogger(Context context) {
        // The simple class name of the context, so an activity class named Foo logs "Foo: AppOpen
        // success=true".
        source = context.getClass().getSimpleName();
    }

    /**
     * success tells whether the event's step worked, e.g. whether an ad loaded.
     */
    public void logEvent(String name, boolean success) {
        Log.i(TAG, source + ": " + name + " success=" + success);
    }

    public void logScreen(String screenName, String screenClass) {
        // Both names are printed exactly as given.
        Log.i(TAG, source + ": screen_view " + screenName + " (" + screenClass + ")");
    }
}
