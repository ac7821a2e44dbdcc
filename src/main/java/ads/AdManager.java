/*
 * Drives the app's AdMob banners with an in-app cross-promotion fallback, its native ads, and
 * interstitials shown behind a wait dialog, all from static state shared across activities. Most
 * entry points first store the calling activity in currentActivity, which later callbacks, delayed
 * tasks and store intents then use. A banner follows showBanner, then setupBanner on the first
 * layout pass, then loadBannerAd. loadInterstitial keeps an interstitial in a static field;
 * showInterstitial, showInterstitialNow and finishScreen use it, and finishScreen then calls
 * initAdsSdk to set ads up again. Remote config flags and the connection type are kept in
 * SharedPreferences, where initAdIds and AppsAdapter read them back.
 */
package ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.brisania.earphonemodeoffon.MainActivity;
import com.brisania.earphonemodeoffon.NextActivity;
import com.brisania.earphonemodeoffon.SplashActivity;
import com.brisania.earphonemodeoffon.ads.Apps;
import com.brisania.earphonemodeoffon.ads.TemplateView;
import com.brisania.earphonemodeoffon.beta.R;
import com.brisania.earphonemodeoffon.musicplayer.MusicPlayerActivity;

import common.BroadcastHelper;

import analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public class AdManager {
    public static String appId = "";

    public static String interstitialAdUnitId = "";
    public static String bannerAdUnitId = "";
    public static String nativeAdUnitId = "";
    /**
     * Cross-promotion entries, filled by showInAppBanner through AppListLoader only while the list
     * is empty, then reused by later banners.
     */
    public static ArrayList<Apps> appList = new ArrayList<>();
    /**
     * Holds the last successfully loaded interstitial; the load failure callback, the dismiss
     * callback and the offline branch of initAdsSdk set it back to null.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Set together with delayedShowTask in showInterstitial when no ad is ready, so
     * delayedShowTask being non-null means handler is too, which finishScreen relies on to cancel
     * the retry.
     */
    static Handler handler;
    private static Runnable delayedShowTask;
    /**
     * Created anew by each showInterstitial call; dismissProgress closes it only while it is still
     * showing.
     */
    public static ProgressDialog progressDialog;
    /**
     * When true, an interstitial is shown only on NextActivity and its dismissal skips
     * finishScreen. showInterstitial sets it from its argument and init resets it to false, so any
     * initAdsSdk call, including the one ending finishScreen, ends this mode.
     */
    public static boolean loadAfterClose;
    /**
     * Both strings serve as SharedPreferences file name and key at once; isNetworkAvailable writes
     * the connection type that AppsAdapter reads.
     */
    public static String netConnectionType = "netConnectionType";
    public static String templateType = "templateType";

    /**
     * Per instance, unlike the static state; once markNativeDestroyed sets it, native ads that
     * arrive afterwards are destroyed instead of displayed.
     */
    private boolean nativeDestroyed;
    public static String TAG = "TAG_ADS";
    public static boolean interstitialShown;
    public int gridSpan = 6;
    public int pageSize = 4;
    /**
     * Last activity handed to almost any public method; interstitials are shown on it, store
     * intents start from it, and finishScreen continues or finishes it.
     */
    private static Activity currentActivity;
    /**
     * Starts null and is created by init, showBanner or initAdsSdk, so one of these must run
     * before any callback that logs an event.
     */
    private static AnalyticsLogger eventLogger;

    /*Banner ad type*/
    private static AdView bannerAdView;
    private static AdSize adSize;
    private static RelativeLayout bannerContainer;
    public static boolean bannerLoaded;
    /**
     * Keeps setupBanner to one run per showBanner call, because the layout listener stays
     * registered and fires on every layout pass; showBanner clears it and bannerLoaded.
     */
    private static boolean bannerRequested;

    /**
     * Runs from the global layout listener, when bannerContainer has a measured width for
     * getAdSize. Online, it sizes and loads the AdView that showBanner added; offline, it replaces
     * the container's content with the in-app banner. A NullPointerException here is printed and
     * sent to Crashlytics instead of crashing the app.
     */
    private static void setupBanner() {
        if (bannerRequested) return;
        bannerRequested = true;

        if (isNetworkAvailable(currentActivity)) {
            try {
                bannerAdView.setAdUnitId(bannerAdUnitId);
                adSize = getAdSize(currentActivity);
                bannerAdView.setAdSize(adSize);
                loadBannerAd(currentActivity, bannerAdView);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            bannerContainer.removeAllViews();
            showInAppBanner(currentActivity, bannerContainer);
        }
    }


    /**
     * Called for each native ad the AdLoader delivers; only now are the template and its border
     * revealed and the spinner hidden, since loadNativeAd hid the template while the request was
     * pending.
     */
    private void onNativeAdLoaded(ProgressBar progressBar, TemplateView template, View border, NativeAd nativeAd) {
        if (nativeDestroyed) {
            nativeAd.destroy();
            Log.d(TAG, "Native Ad Destroyed");
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        template.setVisibility(View.VISIBLE);
        border.setVisibility(View.VISIBLE);
        template.setNativeAd(nativeAd);
    }

    /**
     * These lifecycle helpers act on the last banner AdView and do nothing until one exists.
     */
    public void pauseBanner() {
        if (bannerAdView != null) bannerAdView.pause();
    }

    public void resumeBanner() {
        if (bannerAdView != null) bannerAdView.resume();
    }

    public void destroyBanner() {
        if (bannerAdView != null) bannerAdView.destroy();
    }

    public void setLoadAfterClose(Boolean loadAfterClose) {
        AdManager.loadAfterClose = loadAfterClose;
    }

    /**
     * Nothing here clears the flag, so this instance will not display any native ad that arrives
     * after the call.
     */
    public void markNativeDestroyed() {
        this.nativeDestroyed = true;
    }

    /**
     * Expects a layout with native_border, my_template and relative_native, plus an optional
     * native_ad_progressbar, and a Context that is an Activity because of the casts. Online, it
     * shows the spinner, hides the template and starts one native request; a failure sets
     * template, border and spinner to GONE so the slot takes no space. Offline, the in-app banner
     * goes into relative_native and the border is shown.
     */
    public void loadNativeAd(Context context, View ad) {
        View border = ad.findViewById(R.id.native_border);
        if (isNetworkAvailable((Activity) context)) {
            ProgressBar progressBar = ad.findViewById(R.id.native_ad_progressbar);
            TemplateView template = ad.findViewById(R.id.my_template);
            StyleOptions styles = new StyleOptions.Builder().build();

            template.setStyles(styles);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            template.setVisibility(View.INVISIBLE);

            SharedPreferences sharedPreferences = context.getSharedPreferences(templateType, Context.MODE_PRIVATE);
            // Records the medium template layout id on every load, overwriting any earlier value.
            sharedPreferences.edit().putInt(templateType, R.layout.gnt_medium_template_view).apply();
            AdLoader adLoader = new AdLoader.Builder(context, nativeAdUnitId)
                    .forNativeAd(nativeAd -> onNativeAdLoaded(progressBar, template, border, nativeAd))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            Log.d(TAG, "Native Ad Failed To Load");
                            template.setVisibility(View.GONE);
                            border.setVisibility(View.GONE);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            RelativeLayout relativeLayout = ad.findViewById(R.id.relative_native);
            showInAppBanner((Activity) context, relativeLayout);
            border.setVisibility(View.VISIBLE);
        }
    }

    public boolean getLoadAfterClose() {
        return AdManager.loadAfterClose;
    }

    /**
     * Returns true when the diagonal is 7 inches or less, and also stores the activity in
     * currentActivity. Example on API 30+: a 1080 x 2400 window at 420 dpi gives 2.57 by 5.71
     * inches, a diagonal near 6.27, so the result is true.
     */
    public boolean isTablet(Activity activity) {
        currentActivity = activity;
        // compute the screen size
        float yInches;
        float xInches;
        // API 30+ measures the current window bounds with one densityDpi for both axes; older
        // versions use full display metrics with separate x and y dpi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics currentMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = currentMetrics.getBounds();
            float density = currentActivity.getResources().getDisplayMetrics().densityDpi;
            yInches = bounds.height() / density;
            xInches = bounds.width() / density;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            currentActivity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);
            yInches = metrics.heightPixels / metrics.ydpi;
            xInches = metrics.widthPixels / metrics.xdpi;
        }

        double screenInches = Math.sqrt(xInches * xInches + yInches * yInches);
        return screenInches <= 7.0;
    }

    /**
     * Opens the Play listing through the market scheme; when no installed app handles that scheme,
     * ActivityNotFoundException leads to the app's web link instead.
     */
    private static void openAppInStore(Apps app, View v) {
        try {
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getApps_info().getPackage_name())));
        } catch (android.content.ActivityNotFoundException anfe) {
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApps_info().getApp_link())));
        }
    }

    /**
     * Same store-then-web fallback as openAppInStore, attached to the whole banner container
     * rather than the install button.
     */
    private static void onBannerAppClick(Apps app, View v) {
        try {
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getApps_info().getPackage_name())));
        } catch (android.content.ActivityNotFoundException anfe) {
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApps_info().getApp_link())));
        }
    }

    /**
     * Logs whether fetchAndActivate succeeded, then saves the flags in both cases, so a failed
     * fetch still writes the defaults or the last activated values.
     */
    private static void onRemoteConfigFetched(Activity activity, Task<Boolean> task) {
        if (task.isSuccessful()) {
            eventLogger.logEvent("RemoteConfig", true);
        } else {
            eventLogger.logEvent("RemoteConfig", false);
        }
        saveRemoteConfig(activity);
    }

    private static void onMobileAdsInit(InitializationStatus initializationStatus) {
        // Nothing to do once initialization completes.
    }

    /**
     * The retry that showInterstitial posts 5000 ms after finding no ad ready. If an ad has loaded
     * since, the usual show rule applies; otherwise normal mode continues the screen through
     * finishScreen, while load-after-close mode restarts ad setup and drops the dialog. Exceptions
     * are printed and swallowed so the delayed task cannot crash its thread.
     */
    private static void showInterstitialNow(FullScreenContentCallback fullScreenContentCallback, Activity activity) {
        try {
            if (interstitialAd != null) {
                // In load-after-close mode the ad is shown only from NextActivity; elsewhere the
                // dialog is dismissed.
                if (!loadAfterClose || currentActivity.getClass() == NextActivity.class) {
                    interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    interstitialShown = true;
                    interstitialAd.show(currentActivity);
                } else {
                    dismissProgress();
                }
            } else {
                if (!loadAfterClose) {
                    finishScreen(currentActivity);
                } else {
                    initAdsSdk(activity, null);
                    dismissProgress();
                }
            }
            Log.d(TAG, "Handler.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts one asynchronous load into the static interstitialAd using currentActivity and
     * interstitialAdUnitId, so initAdIds has to run first. Success only stores the ad and leaves
     * showing to showInterstitial; failure logs the event and clears both the ad and
     * interstitialShown.
     */
    public static void loadInterstitial() {

        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Log.i(TAG, "onAdLoaded");
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                eventLogger.logEvent("AdMobInterstitial", false);
                Log.i(TAG, loadAdError.getMessage());
                interstitialAd = null;
                interstitialShown = false;
            }
        };

        InterstitialAd.load(currentActivity, interstitialAdUnitId, new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Picks one of two id sets from the update_ads_change preference, which saveRemoteConfig
     * copies from remote config and which reads as true before any save. The chosen app id also
     * goes to setAdMobAppId.
     */
    public static void initAdIds(Activity activity) {
        currentActivity = activity;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("update_ads_change", Context.MODE_PRIVATE);
        boolean flag = sharedPreferences.getBoolean("update_ads_change", true);
        if (flag) {
            appId = "YOUR_ADMOB_APP_ID_1";
            setAdMobAppId(appId);
            nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID_1";
            bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID_1";
            interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID_1";
        } else {
            appId = "YOUR_ADMOB_APP_ID_2";
            setAdMobAppId(appId);
            nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID_2";
            bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID_2";
            interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID_2";
        }
    }

    /**
     * Adopts the given AdView, or builds a new one sized by getAdSize when it is null, then
     * requests one ad. The load callback makes bannerContainer visible, so the container must
     * already be set by showBanner or showInAppBanner; a failed load leaves its visibility as it
     * was.
     */
    public static void loadBannerAd(Activity activity, final AdView adView) {
        currentActivity = activity;
        bannerAdView = adView;

        if (adView == null) {
            bannerAdView = new AdView(currentActivity);
            bannerAdView.setAdUnitId(bannerAdUnitId);
            adSize = getAdSize(currentActivity);
            bannerAdView.setAdSize(adSize);
        }

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                eventLogger.logEvent("AdMobBannerClicked", true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Log.d(TAG, "banner \n" + adError);
                bannerLoaded = false;
                eventLogger.logEvent("AdMobBanner", false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerLoaded = true;
                bannerContainer.setVisibility(View.VISIBLE);
                eventLogger.logEvent("AdMobBanner", true);
            }
        };
        bannerAdView.setAdListener(adListener);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);

    }

    /**
     * Computes the width in dp for an anchored adaptive banner. On API 30+ it prefers
     * bannerContainer's laid-out width, which is why setupBanner waits for layout, and uses the
     * window width when that is still 0; for example a 1080 px container at density 2.75 gives 392
     * dp. Older versions always use the display width.
     */
    public static AdSize getAdSize(Activity activity) {
        currentActivity = activity;
        int adWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();

            float adWidthPixels = bannerContainer.getWidth();

            if (adWidthPixels == 0) {
                adWidthPixels = bounds.width();
            }

            adWidth = (int) (adWidthPixels / currentActivity.getResources().getDisplayMetrics().density);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = currentActivity.getResources().getDisplayMetrics().density;
            adWidth = (int) (metrics.widthPixels / density);
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(currentActivity, adWidth);

    }

    /**
     * Counts only Wi-Fi and mobile as connected; no active network or any other type returns
     * false. Each positive check also writes TYPE_WIFI or TYPE_MOBILE into the netConnectionType
     * preference, which AppsAdapter uses to choose how icons load.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return false;
        else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(netConnectionType, Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt(netConnectionType, ConnectivityManager.TYPE_WIFI).apply();
                return true;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(netConnectionType, Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt(netConnectionType, ConnectivityManager.TYPE_MOBILE).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Offline path of showInterstitial: logs the event and continues the screen through
     * finishScreen as if an ad had closed; MainActivity also gets a DO_NOTHING broadcast through
     * BroadcastHelper.
     */
    public static void onNoInternet(Activity activity) {
        currentActivity = activity;
        eventLogger.logEvent("NoInternet", true);
        finishScreen(currentActivity);

        if (currentActivity.getClass().equals(MainActivity.class)) {
            BroadcastHelper bh = new BroadcastHelper();
            Intent intent = new Intent("DO_NOTHING");
            bh.sendBroadcast(currentActivity, intent);
        }
    }

    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts Mobile Ads initialization; the completion callback does nothing, so no code waits for
     * it.
     */
    static void initMobileAds(Activity activity) {
        MobileAds.initialize(activity, initializationStatus -> onMobileAdsInit(initializationStatus));
    }


    /**
     * Resets the session flags and picks the ad ids before SDK setup starts. Lollipop and above
     * pass activity and intent to AdsSdkInitializer; older versions initialize the SDK on a
     * background thread, and initAdsSdk then starts the intent and the interstitial load itself.
     */
    public static void init(Activity activity, Intent intent) {
        currentActivity = activity;
        eventLogger = new AnalyticsLogger(currentActivity);
        loadAfterClose = false;
        interstitialShown = false;
        initAdIds(currentActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new AdsSdkInitializer(activity, intent);
        } else {
            new Thread(() -> initMobileAds(activity)).start();
        }
    }

    /**
     * Covers the screen with a non-cancelable "Please wait..." dialog before anything else. A
     * loaded ad is shown at once, except in load-after-close mode on a screen other than
     * NextActivity, where the dialog is dismissed. Without one, a single retry is posted for
     * 5000 ms later. When offline, screens other than NextActivity go through onNoInternet, and
     * NextActivity only dismisses the dialog.
     */
    public static void showInterstitial(Activity activity, boolean isLoadAfterClose) {
        currentActivity = activity;

        loadAfterClose = isLoadAfterClose;

        // Non-cancelable and shown before the network check, so the user waits behind it until one
        // of the branches below moves on.
        progressDialog = ProgressDialog.show(activity, "", "Please wait...", false, false);

        if (isNetworkAvailable(currentActivity)) {
            eventLogger.logEvent("AdMobInterstitial", true);
            // Attached only when an ad is actually shown. On dismissal it drops the used ad,
            // continues the screen in normal mode, and on NextActivity closes the dialog and
            // restarts ad setup.
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    eventLogger.logEvent("AdMobInterstitialClicked", true);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    interstitialShown = true;
                    Log.d(TAG, "The ad was dismissed.");
                    if (!loadAfterClose)
                        finishScreen(currentActivity);

                    if (currentActivity.getClass() == NextActivity.class) {
                        dismissProgress();
                        initAdsSdk(currentActivity, null);
                    }
                }
            };


            if (interstitialAd != null) {
                // Normal mode shows the ad on any screen; load-after-close mode shows it only on
                // NextActivity and otherwise just closes the dialog.
                if (!loadAfterClose || currentActivity.getClass() == NextActivity.class) {
                    interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    interstitialShown = true;
                    interstitialAd.show(currentActivity);
                } else {
                    dismissProgress();
                }
            } else {
                // A new Handler per request, tied to the calling thread's looper; finishScreen
                // cancels the retry through the most recent one.
                handler = new Handler();
                delayedShowTask = () -> showInterstitialNow(fullScreenContentCallback, activity);
                handler.postDelayed(delayedShowTask, 5000L);
            }
        } else {
            // Every screen but NextActivity continues as though an ad had closed; NextActivity
            // only loses the dialog.
            if (!activity.getClass().equals(NextActivity.class)) {
                onNoInternet(currentActivity);
            } else {
                dismissProgress();
            }
        }
    }

    /**
     * Cancels a pending 5000 ms retry first so the screen is not continued a second time, then
     * continues the current screen: MusicPlayerActivity, MainActivity and NextActivity re-run
     * their own setup methods, and any other activity is finished. It ends with initAdsSdk without
     * an intent, which through init also ends load-after-close mode.
     */
    public static void finishScreen(Activity activity) {
        currentActivity = activity;

        if (delayedShowTask != null)
            handler.removeCallbacks(delayedShowTask);

        if (currentActivity.getClass() == MusicPlayerActivity.class) {
            MusicPlayerActivity musicPlayerScreen = (MusicPlayerActivity) currentActivity;
            musicPlayerScreen.initializeScreen();
        } else if (currentActivity.getClass() == MainActivity.class) {
            MainActivity homeScreen = (MainActivity) currentActivity;
            homeScreen.initViews();
        } else if (currentActivity.getClass() == NextActivity.class) {
            NextActivity nextScreen = (NextActivity) currentActivity;
            nextScreen.setupControls();
        } else {
            currentActivity.finish();
        }

        initAdsSdk(currentActivity, null);
    }

    /**
     * Starts a new banner cycle in relativeLayout: clears focus, resets the banner flags and
     * references, and hides the container until an ad or in-app banner fills it. Online, the
     * AdView is added at once but configured and loaded only from the layout listener, because its
     * adaptive size needs the container's measured width.
     */
    public static void showBanner(Activity activity, RelativeLayout relativeLayout) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        currentActivity = activity;
        eventLogger = new AnalyticsLogger(currentActivity);
        AdManager.bannerRequested = false;
        AdManager.bannerLoaded = false;

        bannerContainer = relativeLayout;
        bannerContainer.setVisibility(View.GONE);
        bannerAdView = null;
        adSize = null;

        if (isNetworkAvailable(currentActivity)) {
            initAdIds(currentActivity);
            bannerAdView = new AdView(currentActivity);

            bannerContainer.addView(bannerAdView);

            ViewTreeObserver observer = bannerContainer.getViewTreeObserver();
            // The listener is never removed; bannerRequested makes every pass after the first
            // return at once.
            observer.addOnGlobalLayoutListener(() -> setupBanner());
        } else {
            showInAppBanner(activity, relativeLayout);
        }

    }

    /**
     * Remote config and the FCM token are fetched only from the splash screen. Below Lollipop, the
     * follow-up intent is started and this activity finished here, and then the interstitial loads
     * on the UI thread. Offline, any cached interstitial is dropped, and the follow-up intent is
     * started and this activity finished.
     */
    public static void initAdsSdk(Activity activity, Intent intent) {
        currentActivity = activity;
        eventLogger = new AnalyticsLogger(currentActivity);

        if (isNetworkAvailable(currentActivity)) {
            if (currentActivity.getClass().equals(SplashActivity.class)) {
                fetchRemoteConfig(currentActivity);
                fetchFcmToken(currentActivity);
            }
            // init resets loadAfterClose and interstitialShown, so every online call here ends
            // load-after-close mode.
            init(currentActivity, intent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (intent != null) {
                    activity.startActivity(intent);
                    activity.finish();
                }
                // Below Lollipop the interstitial load starts here on the UI thread, after init
                // has launched SDK initialization on its background thread.
                activity.runOnUiThread(AdManager::loadInterstitial);

            }
        } else {
            interstitialAd = null;
            interstitialShown = false;
            if (intent != null) {
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Copies three remote booleans into three preference files, each named like its key, for later
     * reads; update_ads_change is the one initAdIds reads to pick the ad ids.
     */
    public static void saveRemoteConfig(Activity activity) {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        boolean updateAdsChange = remoteConfig.getBoolean("update_ads_change");
        boolean setNativeAd = remoteConfig.getBoolean("native_ad");
        boolean setBannerFrequent = remoteConfig.getBoolean("views_visible_gone");
        activity.getSharedPreferences("update_ads_change", Context.MODE_PRIVATE).edit().putBoolean("update_ads_change", updateAdsChange).apply();
        activity.getSharedPreferences("native_ad", Context.MODE_PRIVATE).edit().putBoolean("native_ad", setNativeAd).apply();
        activity.getSharedPreferences("views_visible_gone", Context.MODE_PRIVATE).edit().putBoolean("views_visible_gone", setBannerFrequent).apply();

    }

    /**
     * Sets a 60 s minimum fetch interval and the defaults from remote_config_ads, then fetches and
     * activates. The completion listener is bound to the activity, so it is dropped once that
     * activity stops. The real-time listener activates pushed updates and saves them again, so the
     * preferences follow remote changes while the app runs.
     */
    public static void fetchRemoteConfig(Activity activity) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60L).build();
        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(R.xml.remote_config_ads);

        config.fetchAndActivate().addOnCompleteListener(activity, task -> onRemoteConfigFetched(activity, task));

        config.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                Log.d(TAG, "Updated keys: " + configUpdate.getUpdatedKeys());
                config.activate().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        saveRemoteConfig(activity);
                    }
                });
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                Log.w(TAG, "Config update error with code: " + error.getCode(), error);
            }
        });

    }


    /**
     * Puts appId under the AdMob application id key in the meta-data bundle returned by
     * getApplicationInfo; an unknown package or a null bundle is only logged.
     */
    private static void setAdMobAppId(String appId) {
        try {
            currentActivity.getPackageManager().getApplicationInfo(currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .putString("com.google.android.gms.ads.APPLICATION_ID", appId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage() + " null");
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage() + " null");
        }

    }

    /**
     * Requests a registration token only when none is stored, so the first token saved is kept.
     * Success saves it and logs a RemoteConfig event through eventLogger; failure is logged and
     * reported to Crashlytics with nothing saved, so a later splash launch tries again.
     */
    public static void fetchFcmToken(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
        String existing_fcm_token = sharedPreferences.getString("fcm_token", null);

        if (existing_fcm_token == null)
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                        FirebaseCrashlytics.getInstance().recordException(Objects.requireNonNull(task.getException()));
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("fcm_token", token).apply();
                    Log.d(TAG, "FCM registration token received");
                    eventLogger.logEvent("RemoteConfig", true);
                }
            });
    }

    /**
     * Cross-promotion fallback used when AdMob cannot be reached. One app is picked at random:
     * with three apps, nextInt(3) gives index 0, 1 or 2. The install button and the whole
     * container both open that app's store page, and an empty list hides the container.
     */
    public static void showInAppBanner(Activity activity, RelativeLayout relativeLayout) {
        currentActivity = activity;
        bannerContainer = relativeLayout;

        if (appList.size() == 0) {
            AppListLoader appListLoader = new AppListLoader(activity, "DO_NOTHING");
            appList = appListLoader.loadApps();
        }

        if (appList.size() != 0) {
            LayoutInflater inflater = LayoutInflater.from(currentActivity);
            View banner = inflater.inflate(R.layout.in_app_ads_banner, null);

            ImageView iconView = banner.findViewById(R.id.in_app_ads_banner_icon);
            TextView title = banner.findViewById(R.id.in_app_ads_banner_title);
            TextView installButton = banner.findViewById(R.id.in_app_ads_banner_install);

            int index = new Random().nextInt(appList.size());

            Apps app = appList.get(index);
            iconView.setImageBitmap(app.getApps_icon().getIcon());
            title.setText(app.getApps_info().getApp_name());
            installButton.setOnClickListener(v -> openAppInStore(app, v));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            bannerContainer.addView(banner, params);
            bannerContainer.setOnClickListener(v -> onBannerAppClick(app, v));

            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

    }

}
