/*
 * Runs as a single Robolectric test that walks the app from its launcher screen to wherever it
 * comes to rest. Each screen is built by open and driven through its whole start-up. The loop then
 * moves both the real clock and the main looper's clock forward, and follows any activity the
 * current screen or the application starts. When nothing new has opened for a while, the visible
 * text of the final screen and of any showing dialog is printed. A picture of the screen is saved
 * only when the native graphics mode is set.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisania.earphonemodeoffon.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric from the launcher activity the manifest declares, lets the clock
 * run as a person would wait, follows each screen the app opens, then prints the screen it reached
 * and saves it as target/screen.png where the machine can draw (-Dgrant=true grants the runtime
 * permissions first, as the device's settings would).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Frames come only as the clock runs, so the go button's endless pulse can't hold it still.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("grant")) {
            shadowOf(app).grantPermissions(PermissionsActivity.getPermissions());
        }
        // The launch intent names the activity the manifest marks as the launcher, so the walk
        // starts where a person's tap on the icon would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);
        // Waits in half-second steps of both real time (the splash waits on its own thread) and the
        // main looper's clock, until no new screen has opened for 10 s.
        for (int quiet = 0; quiet < 20; quiet++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Activities started from the application context are recorded on the application's
            // shadow rather than the screen's, so both are read.
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // An intent with no component (an implicit one, such as a link) can't be turned into a
            // class here, so it is skipped and the quiet count keeps going.
            if (next != null && next.getComponent() != null) {
                screen = open(next);
                quiet = 0;
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        save(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the named class isn't on the test classpath, and
        // ClassCastException when it isn't an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opens " + type.getSimpleName());
        // setup drives the activity through create, start, resume and making its window visible,
        // so the views have been laid out before they are printed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Only Robolectric's native graphics draw real pixels; it isn't there on every machine. */
    private static void save(View root) {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No PNG: native graphics are not available on this machine");
            return;
        }
        // The relative path resolves against the working directory; if target is missing, the
        // stream can't open and the catch below reports it.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // createBitmap throws when the root has zero width or height, for example if it was
            // never laid out; the catch turns this into a printed line instead of failing the run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Saved " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No PNG: " + e);
        }
    }
}
