/*
 * Requests a version-dependent set of runtime permissions and forwards to MainActivity once all
 * are granted. The give button calls requestPermissions, which raises an attempt counter capped at
 * 2 and saves it in preferences named and keyed by logTag before asking the system. When the
 * result arrives, the next button is shown if every permission is held; otherwise a toast is
 * shown, or the app's settings page opens once the stored count is 2. onCreate jumps straight to
 * main if all are already granted, and onResume shows the next button after a return from
 * settings.
 */
package com.brisania.earphonemodeoffon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.brisania.earphonemodeoffon.beta.R;

public final class PermissionsActivity extends AppCompatActivity {
  public static final Config CONFIG = new Config();
  /**
   * On Android 13 (TIRAMISU) and later, the per-media read permissions and notification permission
   * replace the two storage permissions; phone state is requested on every version.
   */
  private static final String[] PERMISSIONS =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
          new String[]{
              Manifest.permission.READ_PHONE_STATE,
              Manifest.permission.READ_MEDIA_IMAGES,
              Manifest.permission.READ_MEDIA_AUDIO,
              Manifest.permission.READ_MEDIA_VIDEO,
              Manifest.permission.POST_NOTIFICATIONS
          } :
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_PHONE_STATE};
  /**
   * Passed to requestPermissions, but the result handler does not compare it.
   */
  private static final int REQUEST_CODE = 1122;
  private TextView messageText;
  private ImageView nextButton, giveButton, folderImage, locationImage, notificationImage;
  /**
   * Loaded in onCreate and saved on every request; it stays between 0 and 2 across launches.
   */
  private int attemptCount;

  private String logTag = "PermissionActivity";

  private void showNextButton() {
      giveButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.VISIBLE);
      nextButton.setOnClickListener(v -> goToMain());
  }

  /**
   * Checks if all permissions are granted.
   *
   * @return True if all permissions are granted, false if at least one permission is not granted.
   */
  private boolean hasAllPermissions() {
    // Below Android M, permissions are granted at install, so it returns true. Otherwise it stops
    // at the first missing permission and logs its index.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (int i = 0; i < PERMISSIONS.length; i++) {
        if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
          Log.d(logTag, "\n" + i + ":- " + PERMISSIONS[i]);
          return false;
        }
      }
    }
    return true;
  }

  private void openAppSettings() {
    Toast.makeText(this, "Grants Storage Permission on settings",
            Toast.LENGTH_LONG).show();
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI opens this app's own details page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
    // that page out of the back stack and recents.
    Uri uri = Uri.fromParts("package", getPackageName(), null);
    intent.setData(uri);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    startActivity(intent);
  }

  private void goToMain() {
    Intent in = new Intent(this, MainActivity.class);
    startActivity(in);
    finish();
  }

  private void requestPermissions() {
    // Counts 0 to 1, then 1 to 2, then stays at 2 on every later request.
    if (attemptCount < 2) {
      attemptCount += 1;
    } else {
      attemptCount = 2;
    }
    getBaseContext()
            .getSharedPreferences(logTag, MODE_PRIVATE)
            .edit().putInt(logTag, attemptCount).apply();

    ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permissions);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Initialize attemptCount from SharedPreferences
    attemptCount = getBaseContext()
            .getSharedPreferences(logTag, MODE_PRIVATE)
            .getInt(logTag, 0);

    // Initialize views
    giveButton = findViewById(R.id.give_permission);
    folderImage = findViewById(R.id.folder);
    notificationImage = findViewById(R.id.notification);
    locationImage = findViewById(R.id.location);
    nextButton = findViewById(R.id.next_permission);
    messageText = findViewById(R.id.txt);
    giveButton.setOnClickListener(v -> requestPermissions());
    // goToMain calls finish, so back from MainActivity does not return here.
    if(hasAllPermissions()){goToMain();}
  }

  @Override
  protected void onPause() {
    super.onPause();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty grantResults array, as when the request is interrupted, takes the denial path even
    // if permissions are held.
    if (grantResults.length > 0 && hasAllPermissions()) {
      Log.d(logTag, "Storage permission granted");
      showNextButton();
    } else {
      Log.d(logTag, "attempt " + attemptCount);
      // Reads the stored count, which matches attemptCount because requestPermissions saves it
      // before asking.
      int storedAttempts = getBaseContext()
              .getSharedPreferences(logTag, MODE_PRIVATE)
              .getInt(logTag, 0);
      // First denial: stored 1, so a toast. Second denial: stored 2, so settings open, and they
      // open on every later denial too.
      if (storedAttempts == 2) {
        openAppSettings();
      } else {
        Toast.makeText(this, "You must Grants Storage Permission to continue",
                Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if(hasAllPermissions()){
      showNextButton();
    }
  }

  /**
   * A single instance is exposed as CONFIG. permissions() returns the same array object as
   * getPermissions, so callers share it.
   */
  public static final class Config {
    private Config() {
    }

    /**
     * Return permissions array.
     *
     * @return array
     */
    public final String[] permissions() {
      return PermissionsActivity.getPermissions();
    }
  }

  public static final String[] getPermissions() {
    return PERMISSIONS;
  }
}
