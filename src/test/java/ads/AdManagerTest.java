/*
 * Robolectric tests that drive AdManager through real activities. They cover the promoted-app list
 * and banner, the online banner, the interstitial wait dialog, native ad rows in a song list, the
 * network check, tablet detection, ad size and the ad unit ids picked by a preference. The helpers
 * build a screen whose content is one empty RelativeLayout used as the ad container. They also set
 * or clear the shadowed active network, move the main looper's clock, and read the intent that a
 * click started. AdManager's static fields, such as appList and progressDialog, are read and reset
 * directly by the tests.
 */
package ads;

import static android.net.ConnectivityManager.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.SongAdapter;
import com.brisania.earphonemodeoffon.NextActivity;
import com.brisania.earphonemodeoffon.ads.Apps;
import com.brisania.earphonemodeoffon.ads.InAppAdsActivity;
import com.brisania.earphonemodeoffon.ads.TemplateView;
import com.brisania.earphonemodeoffon.NoStoreApp;
import com.brisania.earphonemodeoffon.beta.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Used both for the connectivity shadow and for reading intents started through the
     * application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by screen to the newest screen's container, so screen must run before any test passes
     * box to AdManager.
     */
    private RelativeLayout box;

    /**
     * Returns the system's assets instead of the app's, so the app's own asset files can't be
     * found; this makes the promoted-app list unreadable.
     */
    public static class NoAssets extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * The activity is fully set up first, and only then is its content replaced by the empty box,
     * so the layout from onCreate plays no part.
     */
    private <T extends Activity> T screen(Class<T> type) {
        T a = Robolectric.buildActivity(type).setup().get();
        box = new RelativeLayout(a);
        a.setContentView(box);
        return a;
    }

    /**
     * Passing null makes the device look offline; a NetworkInfo makes that network the active one.
     */
    private void net(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * Runs every main looper task that falls due within the next s seconds; idle(0) runs only
     * tasks that are already due.
     */
    private void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private String tap(View v) {
        v.performClick();
        // Throws NullPointerException when the click started nothing, which fails the test rather
        // than returning null.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }


    private boolean logged(String start) {
        // True when any line logged under AdManager.TAG begins with the given text.
        return ShadowLog.getLogsForTag(AdManager.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void promotedAppsListOpensStorePageWithWebFallback() throws Exception {
        RecyclerView list = Robolectric.buildActivity(InAppAdsActivity.class).setup().get()
                .findViewById(R.id.in_app_ads_list);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("Daily Accounts", text(row, R.id.app_title));
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.app_icon)).getDrawable()).getBitmap());
        assertEquals("market://details?id=com.example.dailyaccounts", tap(row));
        NoStoreApp.install(app);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.dailyaccounts", tap(row));
    }

    @Test
    public void bannerOnlineLoadsOnFirstLayoutAndStaysHiddenWithoutAd() {
        RelativeLayout banner = Robolectric.buildActivity(NextActivity.class).setup().get().findViewById(R.id.BannerView);
        idle(1);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(logged("banner"));
        assertFalse(AdManager.bannerLoaded);
        assertEquals(GONE, banner.getVisibility());
    }

    @Test
    public void bannerOfflineShowsPromotedAppOpeningItsStorePage() throws Exception {
        net(null);
        // Emptying appList makes the offline banner fill it again, so the shown app can be looked
        // up in the fresh list by its title.
        AdManager.appList = new ArrayList<>();
        RelativeLayout banner = Robolectric.buildActivity(NextActivity.class).setup().get().findViewById(R.id.BannerView);
        assertEquals(VISIBLE, banner.getVisibility());
        String name = text(banner, R.id.in_app_ads_banner_title);
        Apps shown = AdManager.appList.stream().filter(x -> x.getApps_info().getApp_name().equals(name)).findFirst().get();
        ImageView icon = banner.findViewById(R.id.in_app_ads_banner_icon);
        assertSame(shown.getApps_icon().getIcon(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
        View install = banner.findViewById(R.id.in_app_ads_banner_install);
        // The first pass expects the market: link from both the install button and the whole
        // banner. The install call at the end of the pass makes the second pass expect the app's
        // own web link.
        for (String url : new String[]{"market://details?id=" + shown.getApps_info().getPackage_name(),
                shown.getApps_info().getApp_link()}) {
            assertEquals(url, tap(install));
            assertEquals(url, tap(banner));
            NoStoreApp.install(app);
        }
    }

    @Test
    public void unreadablePromotedListGivesNoAppsAndHidesBanner() {
        AdManager.appList = new ArrayList<>();
        NoAssets a = screen(NoAssets.class);
        // With the list unreadable, the list stays empty, so nothing is added to the box and the
        // box is hidden.
        AdManager.showInAppBanner(a, box);
        assertTrue(AdManager.appList.isEmpty());
        assertEquals(0, box.getChildCount());
        assertEquals(GONE, box.getVisibility());
    }

    @Test
    public void interstitialRetriesOnceAfter5sThenFinishesPlainScreenOrAtOnceOffline() {
        Activity a = screen(Activity.class);
        AdManager.showBanner(a, box);
        AdManager.showInterstitial(a, false);
        assertEquals("Please wait...", shadowOf(AdManager.progressDialog).getMessage());
        assertTrue(AdManager.progressDialog.isShowing());
        idle(4);
        assertFalse(a.isFinishing());
        assertFalse(logged("No fill"));
        idle(1);
        assertTrue(a.isFinishing());
        assertTrue(logged("No fill"));
        net(null);
        Activity b = screen(Activity.class);
        AdManager.showInterstitial(b, false);
        assertTrue(b.isFinishing());
    }

    @Test
    public void nextActivityInterstitialOnlyDismissesDialogAfterRetryOrOffline() {
        NextActivity a = Robolectric.buildActivity(NextActivity.class).setup().get();
        View click = a.findViewById(R.id.click);
        click.performClick();
        idle(4);
        assertTrue(AdManager.progressDialog.isShowing());
        idle(1);
        assertFalse(AdManager.progressDialog.isShowing());
        net(null);
        click.performClick();
        assertFalse(AdManager.progressDialog.isShowing());
        assertFalse(a.isFinishing());
    }

    private View adRow(Activity a) {
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        SongAdapter adapter = new SongAdapter(a);
        adapter.setSongs(List.of("NativeAd"));
        rv.setAdapter(adapter);
        // Measuring and laying out at 480x800 px makes the RecyclerView create and bind its first
        // row; without a layout pass, getChildAt(0) would be null.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.getChildAt(0);
    }

    @Test
    public void nativeAdRowLoadsOnlineHidesOnFailureAndShowsInAppBannerOffline() {
        Activity a = screen(Activity.class);
        View row = adRow(a);
        assertEquals(VISIBLE, row.findViewById(R.id.native_ad_progressbar).getVisibility());
        assertEquals(INVISIBLE, row.findViewById(R.id.my_template).getVisibility());
        idle(0);
        for (int id : new int[]{R.id.native_ad_progressbar, R.id.my_template, R.id.native_border}) {
            assertEquals(GONE, row.findViewById(id).getVisibility());
        }
        TemplateView template = row.findViewById(R.id.my_template);
        // setNativeAd fills the template's ad_headline view from getHeadline, so "Headline" must
        // appear there.
        template.setNativeAd(new NativeAd() {
            public void destroy() {
            }

            public String getHeadline() {
                return "Headline";
            }
        });
        assertEquals("Headline", text(template, R.id.ad_headline));
        net(null);
        row = adRow(a);
        assertNotNull(row.findViewById(R.id.relative_native).findViewById(R.id.in_app_ads_banner_title));
        assertEquals(VISIBLE, row.findViewById(R.id.native_border).getVisibility());
    }

    @Test
    public void networkCheckStoresWifiOrMobileTypeAndRejectsOthers() {
        Activity a = screen(Activity.class);
        SharedPreferences prefs = a.getSharedPreferences(AdManager.netConnectionType, 0);
        // Each case is {network type, 1 if it should count as available, type expected in the
        // preference afterwards}. The ethernet case is rejected and leaves TYPE_WIFI from the case
        // before it, so a rejected type doesn't overwrite the stored one and the case order
        // matters.
        int[][] cases = {{TYPE_WIFI, 1, TYPE_WIFI}, {TYPE_ETHERNET, 0, TYPE_WIFI}, {TYPE_MOBILE, 1, TYPE_MOBILE}};
        for (int[] c : cases) {
            net(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(c[1] == 1, AdManager.isNetworkAvailable(a));
            assertEquals(c[2], prefs.getInt(AdManager.netConnectionType, -1));
        }
        net(null);
        assertFalse(AdManager.isNetworkAvailable(a));
    }

    @Test
    public void isTabletIsTrueUpToSevenInchDiagonal() {
        // At mdpi, 160 px per inch, 664x888 dp is 4.15x5.55 in, a diagonal of about 6.93 in, so
        // isTablet is true. 680x904 dp gives about 7.07 in, so it is false.
        RuntimeEnvironment.setQualifiers("w664dp-h888dp-mdpi");
        assertTrue(new AdManager().isTablet(Robolectric.buildActivity(Activity.class).setup().get()));
        RuntimeEnvironment.setQualifiers("w680dp-h904dp-mdpi");
        assertFalse(new AdManager().isTablet(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void adSizeUsesContainerWidthElseWindowWidth() {
        // At xhdpi one dp is 2 px. Before the box has its own width the 400 dp window width gives
        // "400x50". A 600 px box is 300 dp, which gives "300x50".
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-xhdpi");
        Activity a = screen(Activity.class);
        AdManager.showBanner(a, box);
        idle(0);
        assertEquals("400x50", AdManager.getAdSize(a).toString());
        box.setVisibility(VISIBLE);
        box.layout(0, 0, 600, 100);
        assertEquals("300x50", AdManager.getAdSize(a).toString());
    }

    @Test
    public void adIdsFollowUpdateAdsChangePreference() {
        Activity a = screen(Activity.class);
        // With no stored value the ids end in _1. Storing false for update_ads_change makes the
        // next initAdIds pick the _2 set.
        for (String set : new String[]{"1", "2"}) {
            AdManager.initAdIds(a);
            assertEquals(List.of("YOUR_ADMOB_APP_ID_" + set, "YOUR_NATIVE_AD_UNIT_ID_" + set,
                    "YOUR_BANNER_AD_UNIT_ID_" + set, "YOUR_INTERSTITIAL_AD_UNIT_ID_" + set),
                    List.of(AdManager.appId, AdManager.nativeAdUnitId, AdManager.bannerAdUnitId, AdManager.interstitialAdUnitId));
            a.getSharedPreferences("update_ads_change", 0).edit().putBoolean("update_ads_change", false).commit();
        }
    }
}
