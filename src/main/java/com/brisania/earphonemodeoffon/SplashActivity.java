/*
 * Entry screen that chooses MainActivity or PermissionsActivity by checking the permission list
 * from PermissionsActivity.CONFIG, then hands that intent to AdManager.initAdsSdk. With all
 * permissions granted, it waits 5 seconds on a background thread before doing so; otherwise it
 * hands over at once.
 */
package com.brisania.earphonemodeoffon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.brisania.earphonemodeoffon.beta.R.layout;

import ads.AdManager;

import analytics.AnalyticsLogger;

public class SplashActivity extends Activity {


    /**
     * Returns true below Android M, where runtime checks don't apply; otherwise false at the first
     * permission not granted.
     */
    private Boolean hasPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < PermissionsActivity.CONFIG.permissions().length; i++) {
                if (checkSelfPermission(PermissionsActivity.CONFIG.permissions()[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * In the granted case this runs on the background thread, not the main thread.
     */
    public void navigateNext(){
        Intent intent;
        if(hasPermissions()){
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }else {
            intent = new Intent(SplashActivity.this, PermissionsActivity.class);
        }
        AdManager.initAdsSdk(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AnalyticsLogger analytics = new AnalyticsLogger(this);
        analytics.logScreen("SplashActivity", "SplashActivity");
        Thread myThread = new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(5000); //keep splash 5 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    // In finally, so navigation happens even if the sleep is interrupted.
                    navigateNext();
                }
            }
        };

            // The delay is only applied when permissions are complete; a missing permission sends
            // the user on without waiting.
            if(hasPermissions()) {
                myThread.start();
            }else {
                navigateNext();
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
