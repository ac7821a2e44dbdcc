/*
 * Each call rereads the JSON asset and every icon asset and returns fresh Apps objects; nothing is
 * cached. InAppAdsActivity calls it once in onCreate, on the main thread.
 */
package ads;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brisania.earphonemodeoffon.ads.Apps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Loads the promoted apps that ship with the app: assets/promoted_apps.json lists each app's name,
 * package, store link, icon URL and the asset holding its icon image.
 */
public class AppListLoader {
    /**
     * A path relative to the assets root, opened through AssetManager.
     */
    static final String LIST_ASSET = "promoted_apps.json";
    private final Activity activity;

    /**
     * @param action what the caller asks to be done once the list is read; DO_NOTHING asks for
     *               nothing more
     */
    public AppListLoader(Activity activity, String action) {
        this.activity = activity;
    }

    /**
     * An unreadable list is logged and gives no apps.
     */
    public ArrayList<Apps> loadApps() {
        ArrayList<Apps> apps = new ArrayList<>();
        AssetManager assets = activity.getAssets();
        // The \A delimiter makes the Scanner return the whole stream as one token.
        try (InputStream in = assets.open(LIST_ASSET); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONArray list = new JSONArray(scanner.useDelimiter("\\A").next());
            // An entry missing a key or its icon asset throws and ends the loop. Apps added before
            // it are still returned, because the catch sits outside the loop.
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                Apps.Info info = new Apps.Info(app.getString("app_name"), app.getString("package_name"),
                        app.getString("app_link"), app.getString("app_icon_url"));
                try (InputStream icon = assets.open(app.getString("icon"))) {
                    // BitmapFactory.decodeStream gives null for data it can't decode, so an Icon
                    // may hold a null bitmap.
                    apps.add(new Apps(info, new Apps.Icon(BitmapFactory.decodeStream(icon))));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(AdManager.TAG, "Promoted apps list unreadable", e);
        }
        return apps;
    }
}
