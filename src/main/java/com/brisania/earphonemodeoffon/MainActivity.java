/*
 * Main screen of the app: onCreate starts analytics and ads, and initViews builds the toolbar,
 * drawer and link buttons through setupViews, then runs a three second countdown that fills the
 * CircleProgressBar. When the countdown ends, onScanComplete asks AudioManager whether a wired
 * headset is connected, shows the result and reveals a pulsing go button that opens NextActivity.
 * Play in-app updates are checked twice: initViews starts an immediate update if one is available,
 * and onResume brings the user back into an immediate update that is already in progress. The
 * lifecycle methods pause, resume and release the banner, keep the screen on only while resumed,
 * and unregister the broadcast receiver that setupViews registered.
 */
package com.brisania.earphonemodeoffon;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brisania.earphonemodeoffon.ads.InAppAdsActivity;
import com.brisania.earphonemodeoffon.beta.R;
import com.brisania.earphonemodeoffon.musicplayer.MusicPlayerActivity;

import ads.AdManager;

import common.BroadcastHelper;
import common.NewAppDialog;

import analytics.AnalyticsInitializer;
import analytics.AnalyticsLogger;

import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private AppUpdateManager appUpdateManager;
    TextView scanStatusText;
    CountDownTimer scanCountdown;
    ImageView goButton;
    /**
     * Counts countdown ticks from 1; onScanComplete sets it to -1, which marks the scan as done.
     */
    int scanStep = 1;
    AudioManager audioManager;
    TextView statusText;
    Animation clickAnimation;
    Animation zoomOutAnimation;
    CircleProgressBar progressBar;

    Toolbar toolbar;
    NavigationView navigationView;
    RelativeLayout cornifyButton, dailyButton;
    LinearLayout shareButton, rateButton, moreAppsButton, privacyButton;
    ImageView toolbarShareButton;
    ImageView musicPlayerButton;
    ImageView venomPlayerMoreButton;
    TextView versionText;

    /**
     * Guards the receiver so it is registered at most once and unregistered only if it was
     * registered.
     */
    private boolean receiverRegistered = false;
    public AnalyticsLogger eventLogger;
    /**
     * Stays null if anything in onCreate's try block throws before the assignment, which is why
     * every use checks for null.
     */
    private AdManager adsManager;

    /**
     * Each call creates a fresh manager and stores it in the field, so startUpdateFlow, run later
     * from the success listener, uses this same instance.
     */
    private void checkForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::startUpdateIfAvailable);
    }

    private void checkInProgressUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::resumeUpdateIfInProgress);
    }

    /**
     * Both checks must pass; an available update that allows only the flexible type is ignored.
     */
    private void startUpdateIfAvailable(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdateFlow(appUpdateInfo);
            }
        }
    }

    /**
     * Covers an immediate update that was started and then left, for example by switching apps;
     * onResume calls this path so the update screen is shown again.
     */
    private void resumeUpdateIfInProgress(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(appUpdateInfo);
        }
    }

    /**
     * Any failure, including a missing share target, is swallowed, so a tap may do nothing.
     */
    private void shareAppFromToolbar(View v) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            // The link is built from the running package name, so it follows whatever application
            // id the build uses.
            String sendMessage = "\n" + "Let me recommend you this application" + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";

            sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        } catch (Exception ignored) {
        }
    }

    private void openWebsite(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://sites.google.com/view/exampledeveloper/home")));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openCornifyApp(View v) {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the catch
            // opens the same listing over https in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.roundedcornified")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.roundedcornified")));
        }
    }

    private void openDailyAccountsApp(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.dailyaccounts")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.dailyaccounts")));
        }
    }

    private void shareAppFromShareButton(View v) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            String sendMessage = "\n" + "Let me recommend you this application" + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";

            sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Same market-then-https fallback as the other store links, using this app's own package name.
     */
    private void rateApp(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Unlike the other store links there is no catch here, so an ActivityNotFoundException would
     * reach the caller.
     */
    private void openDeveloperPage(View v) {
        String devURL = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(devURL)));
    }

    private void openMusicPlayer(View v) {
        eventLogger.logEvent("MusicPlayerButton", true);
        // The "show" flag defaults to true, so the dialog appears instead of the player until
        // something stores false under that key.
        SharedPreferences prefs = getSharedPreferences("UserAlert", Context.MODE_PRIVATE);
        boolean showAlert = prefs.getBoolean("show", true);
        if (showAlert) {
            try {
                NewAppDialog newAppDialog = new NewAppDialog(MainActivity.this, true);
                newAppDialog.show();
            } catch (Exception ee) {
                // Failures creating or showing the dialog are reported to Crashlytics and the
                // screen stays as it is.
                FirebaseCrashlytics.getInstance().recordException(ee);
                ee.printStackTrace();
            }
        } else {
            Intent myIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
            startActivity(myIntent);
        }
    }

    private void openInAppAds(View v) {

        Intent myIntent = new Intent(getApplicationContext(), InAppAdsActivity.class);
        startActivity(myIntent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Added here and in onResume, and cleared in onPause, so the screen stays on only while
        // the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        eventLogger = new AnalyticsLogger(this);
        eventLogger.logScreen("MainActivity", "MainActivity");
        // Analytics and ad setup share one try block; an exception in any step skips the rest, and
        // adsManager may then stay null.
        try {
            new AnalyticsInitializer(this);
            RelativeLayout bannerView = findViewById(R.id.BannerView);
            adsManager = new AdManager();
            AdManager.showBanner(this, bannerView);
            AdManager.showInterstitial(this, false);
        } catch (Exception ee) {
            FirebaseCrashlytics.getInstance().recordException(ee);
            ee.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, Back only closes it and the activity stays.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            if (adsManager != null) {
                adsManager.setLoadAfterClose(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is released and the progress dismissed before super.onDestroy, while the
        // activity is still valid.
        if (adsManager != null) {
            adsManager.destroyBanner();
            adsManager.setLoadAfterClose(false);
            AdManager.dismissProgress();
        }
        // Cancelling stops onTick and onFinish from touching this activity's views after it is
        // destroyed.
        if (scanCountdown != null) {
            scanCountdown.cancel();
        }
        // Drops Glide's in-memory cache as the screen goes away.
        Glide.get(this).clearMemory();
        Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        if (receiverRegistered) {
            new BroadcastHelper().unregisterReceiver(this, doNothingReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and resumed before super.onResume, mirroring
        // each other.
        if (adsManager != null) {
            adsManager.pauseBanner();
        }
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        if (adsManager != null) {
            adsManager.resumeBanner();
        }
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs on every resume, so returning from the update screen triggers the in-progress check
        // again.
        checkInProgressUpdate();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return false;
    }

    @SuppressLint("SetTextI18n")
    public void setupViews() {
        // The flag keeps repeat calls to setupViews from registering the receiver twice.
        if (!receiverRegistered) {
            BroadcastHelper broadcastHelper = new BroadcastHelper();
            broadcastHelper.registerReceiver(this, doNothingReceiver, new IntentFilter("DO_NOTHING"));
            receiverRegistered = true;
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Throws a NullPointerException if setSupportActionBar left no action bar, so the toolbar
        // must be in the layout.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        toolbarShareButton = toolbar.findViewById(R.id.Share);
        cornifyButton = findViewById(R.id.cornify);
        dailyButton = findViewById(R.id.daily);
        shareButton = findViewById(R.id.share);
        rateButton = findViewById(R.id.rate);
        moreAppsButton = findViewById(R.id.moreapps);
        privacyButton = findViewById(R.id.privacy);
        musicPlayerButton = findViewById(R.id.music_player);
        versionText = findViewById(R.id.app_version);
        versionText.setText("v " + getAppVersionName() + " beta");
        venomPlayerMoreButton = findViewById(R.id.venom_player_more);

        toolbarShareButton.setOnClickListener(this::shareAppFromToolbar);
        privacyButton.setOnClickListener(this::openWebsite);
        cornifyButton.setOnClickListener(this::openCornifyApp);
        dailyButton.setOnClickListener(this::openDailyAccountsApp);
        shareButton.setOnClickListener(this::shareAppFromShareButton);
        rateButton.setOnClickListener(this::rateApp);
        moreAppsButton.setOnClickListener(this::openDeveloperPage);
        musicPlayerButton.setOnClickListener(this::openMusicPlayer);

        // The flag defaults to false, so the button's container is hidden unless true has been
        // stored under that key.
        SharedPreferences getmyadsprefs = getSharedPreferences("views_visible_gone", Context.MODE_PRIVATE);
        boolean adsYesNo = getmyadsprefs.getBoolean("views_visible_gone", false);
        if (adsYesNo) {
            ((ConstraintLayout) venomPlayerMoreButton.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((ConstraintLayout) venomPlayerMoreButton.getParent()).setVisibility(View.GONE);
        }

        // The parent casts above need the button's direct parent to be a ConstraintLayout, or they
        // throw a ClassCastException.
        venomPlayerMoreButton.setOnClickListener(this::openInAppAds);
    }

    public void initViews() {
        // setLoadAfterClose(true) here is paired with setLoadAfterClose(false) in onBackPressed
        // and onDestroy.
        if (adsManager != null) {
            adsManager.setLoadAfterClose(true);
            AdManager.dismissProgress();
        }
        // setupViews registers the receiver and wires the toolbar and drawer before the scan views
        // are looked up below.
        setupViews();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomin);
        zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomout);

        statusText = findViewById(R.id.status);
        goButton = findViewById(R.id.go_button);
        // The button starts fully transparent and gone; onScanComplete makes it visible and fades
        // it in over 500 ms.
        goButton.animate().alpha(0F).setDuration(0);
        goButton.setVisibility(View.GONE);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.logEvent("GoButton", true);
                Intent intent = new Intent(MainActivity.this, NextActivity.class);
                startActivity(intent);
            }
        });

        scanStatusText = findViewById(R.id.scan_status);
        scanStatusText.setShadowLayer(2, 5, 5, Color.GRAY);
        scanStatusText.animate().alpha(1F).setDuration(0);

        progressBar = findViewById(R.id.custom_progressBar);
        // setColor and setStrokeWidth each invalidate and request a layout, so the arc box is
        // recomputed for the 50 px stroke.
        progressBar.setColor(Color.RED);
        progressBar.setStrokeWidth(50);

        // The countdown and the update check both start only after every view above is bound,
        // since their callbacks use those fields.
        startScanCountdown();
        checkForUpdate();

    }

    public void onScanComplete() {
        // The -1 sentinel makes every later call return without doing anything, so the result and
        // the animations are set up once.
        if (scanStep != -1) {
            progressBar.setProgressWithAnimation(100);
            scanStatusText.setText("100%");
            scanStatusText.animate().alpha(0F).setDuration(100);
            // isWiredHeadsetOn is read once, at the moment the countdown ends; later plugging or
            // unplugging does not change the text.
            statusText.setText(audioManager.isWiredHeadsetOn() ? "Earphone mode is on" : "Earphone mode is off");
            scanStep = -1;
            goButton.setVisibility(View.VISIBLE);
            goButton.animate().alpha(1F).setDuration(500);
            // The first zoom-in starts here; the listeners below are attached before it ends on
            // the main thread, so its end is still caught.
            goButton.startAnimation(clickAnimation);

            // alternate the two animations on the go button indefinitely
            clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    // Detaching the finished animation before starting the other keeps the two
                    // from overlapping on the button.
                    goButton.clearAnimation();
                    goButton.setAnimation(null);
                    goButton.startAnimation(zoomOutAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    goButton.clearAnimation();
                    goButton.setAnimation(null);
                    goButton.startAnimation(clickAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

        }
    }

    public void startScanCountdown() {
        // Runs for 3000 ms with a tick every 300 ms; onFinish always drives the bar to 100
        // whatever the last tick showed.
        scanCountdown = new CountDownTimer(3000, 300) {
            @Override
            public void onFinish() {
                onScanComplete();
            }

            @Override
            public void onTick(long timerUntilFinished) {
                // Worked example: scanStep starts at 1, so the first tick makes it 2, animates the
                // bar to 2 + 20 = 22 and shows "10%"; each later tick adds 10 to both.
                scanStep++;
                progressBar.setProgressWithAnimation(2 + scanStep * 10);
                scanStatusText.setText((scanStep * 10 - 10) + "%");
            }
        }.start();
    }

    public String getAppVersionName() {
        // This literal is returned only when the package lookup below throws.
        String versionName = "2.2.4";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // To receive a broadcast
    private final BroadcastReceiver doNothingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if a broadcast arrives without an action; any action other
            // than "DO_NOTHING" falls through the switch and does nothing.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "DO_NOTHING":
                    // The second argument is false here and true in openMusicPlayer, so the same
                    // dialog class is shown in two ways.
                    NewAppDialog newAppDialog = new NewAppDialog(MainActivity.this, false);
                    newAppDialog.show();
                    break;
            }
        }
    };

    private void startUpdateFlow(AppUpdateInfo info) {
        try {
            // 530 is the request code; the result comes back through onActivityResult, which only
            // calls super.
            appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    this,
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

}
