/**
 * Stand-in for Firebase Remote Config: no server here, so fetches fail and values come from the
 * in-app defaults XML.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Fetches always fail, so the settings change nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads <defaultsMap><entry><key/><value/></entry>...</defaultsMap> from the XML resource. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        // This stub parses on the calling thread and returns a finished Task, while the SDK
        // completes the task later on its own executor.
        try (XmlResourceParser parser = application().getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "entry" -> {
                            key = null;
                            value = null;
                        }
                        case "key" -> key = parser.nextText().trim();
                        case "value" -> value = parser.nextText();
                        default -> { }
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null && value != null) {
                    // Keys from earlier calls stay in the map, while the SDK's setDefaultsAsync
                    // replaces the whole set of defaults.
                    defaults.put(key, value);
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w(TAG, "Could not read defaults resource " + xmlResId, e);
            return Tasks.forException(e);
        }
    }

    /** The app's Context, which the real SDK gets from its own start-up provider. */
    private static Context application() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    /** There is no server, so the fetch fails. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new FirebaseRemoteConfigException(
                "Fetch failed: no remote config server",
                FirebaseRemoteConfigException.Code.CONFIG_UPDATE_NOT_FETCHED));
    }

    /** Nothing was fetched, so nothing changes. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** The default for the key read as a boolean: true/1/yes/on (any case) are true; absent is false. */
    public boolean getBoolean(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // The SDK also reads t and y as true, but here they give false.
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes")
                || v.equalsIgnoreCase("on");
    }

    /** Real-time updates need the server, so the listener hears an error on the main thread. */
    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(new FirebaseRemoteConfigException(
                "Config updates unavailable: no real-time update server",
                FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR)));
    }
}
