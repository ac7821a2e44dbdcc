/*
 * Lets the user switch audio between speaker and earphone with two linked switches, play a test
 * sound, open the dialer and clear saved state. onCreate shows a banner and calls setupControls,
 * which binds views through initViews, wires the buttons and calls syncSwitches to set the
 * switches from whether a wired headset is reported on. Either switch leads to switchAudio, which
 * shows an interstitial, sets AudioManager routing, mode and music volume, stores the choice as
 * "OnOff" in the "Earphone" preferences and speaks a confirmation. onPause releases and nulls the
 * speech engine and player, and onResume's initViews builds new ones.
 */
package com.brisania.earphonemodeoffon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brisania.earphonemodeoffon.beta.R;
import com.brisania.earphonemodeoffon.beta.R.anim;
import com.brisania.earphonemodeoffon.beta.R.layout;
import com.brisania.earphonemodeoffon.beta.R.mipmap;
import com.brisania.earphonemodeoffon.beta.R.raw;

import ads.AdManager;

import sound.SoundPlayer;

import analytics.AnalyticsLogger;

import java.util.Locale;

public class NextActivity extends AppCompatActivity {
    ImageView clickImage;
    ImageView testImage, dialImage, resetImage;
    LinearLayout chipLayout;
    /**
     * The two switches are always driven to opposite states; every handler that changes one also
     * sets the other.
     */
    LabeledSwitch earphoneSwitch, speakerSwitch;

    /**
     * Fetched again in initViews, switchAudio and clickMethod, so each of them works even if the
     * others have not run.
     */
    AudioManager audioManager;
    Animation clickAnimation;
    SoundPlayer soundPlayer;
    /**
     * Null from onPause until the next initViews call.
     */
    TextToSpeech textToSpeech;

    // 🔹 Analytics instance
    public AnalyticsLogger analytics;


    /**
     * ACTION_DIAL with no number opens an empty dialer. If no app handles it, the error is
     * recorded and a toast is shown instead of crashing.
     */
    private void openDialer() {
        try {
            Intent dialNumber = new Intent(Intent.ACTION_DIAL);
            startActivity(dialNumber);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "there was a problem with dialer try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A reported wired headset turns the earphone switch on (green, chip "right"); otherwise the
     * speaker switch is on (green, chip "left"). The listeners are attached only after this
     * initial state is set.
     */
    private void syncSwitches() {
        if (audioManager.isWiredHeadsetOn()) {
            earphoneSwitch.setOn(true);
            speakerSwitch.setOn(false);
            setOnColors(earphoneSwitch);
            setOffColors(speakerSwitch);
            chipLayout.setBackgroundResource(mipmap.right);
        } else {
            earphoneSwitch.setOn(false);
            speakerSwitch.setOn(true);
            setOnColors(speakerSwitch);
            setOffColors(earphoneSwitch);
            chipLayout.setBackgroundResource(mipmap.left);
        }

        // Each listener passes its new state to switchAudio as a complementary pair of flags.
        speakerSwitch.setOnToggledListener((toggle, isOn) -> onSpeakerToggled(toggle, isOn));
        earphoneSwitch.setOnToggledListener((toggle, isOn) -> onEarphoneToggled(toggle, isOn));
    }

    /**
     * The builder is made once in setupControls, and each click builds and shows a fresh dialog
     * from it.
     */
    private void onResetClicked(AlertDialog.Builder builder, View view) {
        // Log analytics event
        analytics.logEvent("ResetButton", true);
        animateView(resetImage);
        builder.create().show();
    }

    /**
     * Acts as a play/stop toggle: while playing, the image shows the stop icon. If soundPlayer is
     * null, the NullPointerException is recorded and the user is asked to click again.
     */
    private void onTestClicked(View view) {
        animateView(testImage);
        try {
            analytics.logEvent("TestButton", true);
            if (soundPlayer.isPlaying()) {
                testImage.setImageResource(mipmap.test);
                soundPlayer.stop();
            } else {
                testImage.setImageResource(mipmap.stop);
                soundPlayer.play(raw.test, testImage);
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Click again", Toast.LENGTH_SHORT).show();
        }
    }

    private void onDialerClicked(View view) {
        analytics.logEvent("DialerButton", true);
        animateView(dialImage);
        openDialer();
    }

    /**
     * Speaker on gives (true, false), which is speaker mode. Speaker off gives (false, true),
     * which is earphone mode.
     */
    private void onSpeakerToggled(ToggleableView toggle, boolean isOn) {
        switchAudio(isOn, !isOn);
    }

    /**
     * Earphone on gives (false, true), which is earphone mode. Earphone off gives (true, false),
     * which is speaker mode.
     */
    private void onEarphoneToggled(ToggleableView toggle, boolean isOn) {
        switchAudio(!isOn, isOn);
    }

    /**
     * Callback passed to the TextToSpeech constructor. Failures are only logged, so later speak
     * calls are still made.
     */
    private void onSpeechInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.d(ads.AdManager.TAG, "Language not supported");
            }
        } else {
            Log.d(ads.AdManager.TAG, "Initialization failed");
        }
    }

    private void announceSwitch() {
        // QUEUE_ADD appends to any speech already queued instead of cutting it off.
        textToSpeech.speak("Audio Switched Successfully", TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Speaker mode is chosen only for isSpeakerOn true with isEarphoneOn false; every other pair,
     * including (true, true), takes the earphone branch. Preferences store "OnOff" true for
     * speaker and false for earphone.
     */
    private void switchAudio(boolean isSpeakerOn, boolean isEarphoneOn) {

        // Runs before any routing change, on every switch.
        ads.AdManager.showInterstitial(this, true);

        // Log analytics event
        analytics.logEvent("AudioSwitchManual", true);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (isSpeakerOn && !isEarphoneOn) {
                // SPEAKER MODE
                earphoneSwitch.setOn(false);
                speakerSwitch.setOn(true);
                setOffColors(earphoneSwitch);
                setOnColors(speakerSwitch);
                audioManager.setWiredHeadsetOn(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                chipLayout.setBackgroundResource(mipmap.left);
                // Music volume is raised to the stream's maximum; flags 0 means no volume UI or
                // sound is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                getSharedPreferences("Earphone", MODE_PRIVATE)
                        .edit().putBoolean("OnOff", true).apply();
            } else {
                // EARPHONE MODE
                earphoneSwitch.setOn(true);
                speakerSwitch.setOn(false);
                setOffColors(speakerSwitch);
                setOnColors(earphoneSwitch);
                audioManager.setWiredHeadsetOn(true);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                chipLayout.setBackgroundResource(mipmap.right);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                getSharedPreferences("Earphone", MODE_PRIVATE)
                        .edit().putBoolean("OnOff", false).apply();
            }
            // Spoken only when the routing calls did not throw.
            announceSwitch();
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unexpected error switching audio please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from setupControls, clickMethod and onResume. The TTS engine and the player are
     * created only while their fields are null; the animation and view references are rebuilt on
     * every call.
     */
    private void initViews() {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(this, this::onSpeechInit);
        }
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(getApplicationContext(), raw.test);
        }
        clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), anim.click_effect);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // These lookups need setContentView to have run, which onCreate does before setupControls.
        chipLayout = findViewById(R.id.chip);
        speakerSwitch = findViewById(R.id.speakerS);
        earphoneSwitch = findViewById(R.id.earphoneS);
        clickImage = findViewById(R.id.click);
        testImage = findViewById(R.id.test);
        dialImage = findViewById(R.id.dail);
        resetImage = findViewById(R.id.reset);
    }

    /**
     * Must run after setContentView. It calls initViews first because the click listeners and
     * syncSwitches use the view fields.
     */
    public void setupControls() {
        if (adManager != null) {
            adManager.setLoadAfterClose(true);
            AdManager.dismissProgress();
        }
        initViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        // Not cancelable and with only a positive button, so the dialog is dismissed only by "ok".
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("You need to restart your mobile to reset...!");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears every key in "Earphone", including "OnOff", then finishes the task's
                // activities and ends the process.
                getSharedPreferences("Earphone", MODE_PRIVATE)
                        .edit().clear().apply();
                finishAffinity();
                System.exit(0);
            }
        });

        resetImage.setOnClickListener(v -> onResetClicked(builder, v));
        testImage.setOnClickListener(v -> onTestClicked(v));
        dialImage.setOnClickListener(v -> onDialerClicked(v));

        // Runs last because it reads the switches and chipLayout bound by initViews.
        syncSwitches();
    }

    /**
     * All views share one clickAnimation, and each call replaces its listener. After the animation
     * ends, the view's animation is cleared about 50 ms later.
     */
    public void animateView(ImageView view) {
        try {
            view.startAnimation(clickAnimation);
            clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Handler handler = new Handler();
                    Runnable clearAnimation = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
                                    view.clearAnimation();
                                    view.setAnimation(null);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Both posts run the same runnable at roughly the same time. The null and
                    // hasEnded check makes the second run do nothing, because the first one set
                    // the animation to null.
                    handler.postAtTime(clearAnimation, SystemClock.uptimeMillis() + 50);
                    handler.postDelayed(clearAnimation, 50);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always forces speaker mode, whatever the current state, with the same steps as switchAudio's
     * speaker branch, plus a long toast. The view must be an ImageView, and the cast sits outside
     * the try block.
     */
    public void clickMethod(View view) {

        ads.AdManager.showInterstitial(this, true);

        // Rebinds the views, so this works even if setupControls failed in onCreate.
        initViews();

        // Log analytics event
        analytics.logEvent("AudioSwitchAuto", true);

        animateView((ImageView) view);

        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            earphoneSwitch.setOn(false);
            speakerSwitch.setOn(true);
            setOffColors(earphoneSwitch);
            setOnColors(speakerSwitch);
            audioManager.setWiredHeadsetOn(false);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            chipLayout.setBackgroundResource(mipmap.left);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            getSharedPreferences("Earphone", MODE_PRIVATE)
                    .edit().putBoolean("OnOff", true).apply();
            Toast.makeText(getApplicationContext(), "Speaker mode activated, click test button to check...", Toast.LENGTH_LONG).show();
            announceSwitch();
        } catch (java.lang.SecurityException | IllegalStateException | NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unexpected error switching audio please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Off state is shown red, on state green; both border and on color are set so the whole switch
     * changes.
     */
    public void setOffColors(LabeledSwitch button) {
        button.setColorBorder(Color.RED);
        button.setColorOn(Color.RED);
    }

    public void setOnColors(LabeledSwitch button) {
        button.setColorBorder(Color.GREEN);
        button.setColorOn(Color.GREEN);
    }

    /**
     * Assigned inside onCreate's try block, which is why every use is null-checked.
     */
    private AdManager adManager;

    /**
     * Runs the default back handling first, then tells the ad manager not to load after close.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (adManager != null) {
            adManager.setLoadAfterClose(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_next);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        analytics = new AnalyticsLogger(this);
        analytics.logScreen("NextActivity", "NextActivity");
        try {
            RelativeLayout bannerLayout = findViewById(R.id.BannerView);
            adManager = new AdManager();
            AdManager.showBanner(this, bannerLayout);
            setupControls();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Shutdown TTS
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        if (adManager != null) {
            adManager.destroyBanner();
            adManager.setLoadAfterClose(false);
            AdManager.dismissProgress();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pauseBanner();
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        ImageView  tImage = findViewById(R.id.test);
        tImage.setImageResource(mipmap.test);
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        if (adManager != null) {
            adManager.resumeBanner();
        }
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }
}
