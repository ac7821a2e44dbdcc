/*
 * Builds a CircleProgressBar from an attribute set, as layout inflation would, and checks the
 * parsed values, the square measure and the drawn arc. It also checks that an animated progress
 * change reaches its target once the main looper has run for a second.
 */
package com.brisania.earphonemodeoffon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.brisania.earphonemodeoffon.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CircleProgressBarTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each attribute is given as text: "8px" becomes a stroke of 8f and "#ff0000" becomes opaque
     * red, 0xffff0000.
     */
    private final CircleProgressBar bar = new CircleProgressBar(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.max, "50").addAttribute(R.attr.min, "5")
            .addAttribute(R.attr.progress, "12.5").addAttribute(R.attr.progressBarThickness, "8px")
            .addAttribute(R.attr.progressbarColor, "#ff0000").build());

    @Test
    public void layoutAttributesReachTheViewWhichMeasuresSquareAndDrawsItsShare() {
        assertEquals(50, bar.getMax());
        assertEquals(5, bar.getMin());
        assertEquals(12.5f, bar.getProgress(), 0f);
        assertEquals(8f, bar.getStrokeWidth(), 0f);
        assertEquals(0xffff0000, bar.getColor());
        bar.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        // With 200x120 exact specs, both sides come out as the smaller one, 120.
        assertEquals(120, bar.getMeasuredWidth());
        assertEquals(120, bar.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        var arc = shadowOf(canvas).getDrawnArc(0);
        // The arc starts at the top, -90 degrees. Its sweep is 12.5 / 50 * 360 = 90, so min 5
        // plays no part in the share drawn.
        assertEquals(-90f, arc.startAngle, 0f);
        assertEquals(90f, arc.sweepAngle, 0f);
    }

    @Test
    public void setProgressWithAnimationReachesTarget() {
        bar.setProgressWithAnimation(40f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40f, bar.getProgress(), 0f);
    }
}
