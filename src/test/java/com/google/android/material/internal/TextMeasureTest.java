/*
 * Robolectric test that drives n_2 with Material text appearances and a delegate that counts its
 * callbacks. It expects the paint to take the appearance's text size and widths to be measured
 * once and reused until marked dirty. It also expects both delegate callbacks to fire only when
 * the appearance actually changes.
 */
package com.google.android.material.internal;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMeasureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * heard[0] counts onTextSizeChange calls and heard[1] counts onStateChange calls.
     */
    private final int[] heard = new int[2];
    private final n_2.TextDrawableDelegate delegate = new n_2.TextDrawableDelegate() {
        @Override
        public boolean onStateChange(int[] state) {
            heard[1]++;
            return false;
        }

        @Override
        public int[] getState() {
            return new int[0];
        }

        @Override
        public void onTextSizeChange() {
            heard[0]++;
        }
    };

    @Test
    public void measuresWithAppearanceCachesWidthAndTellsDelegate() {
        n_2 helper = new n_2(delegate);
        TextAppearance body = new TextAppearance(context, R.style.TextAppearance_MaterialComponents_Body1);
        helper.setTextAppearance(body, context);
        assertArrayEquals(new int[]{1, 1}, heard);
        assertEquals(body.getTextSize(), helper.getTextPaint().getTextSize(), 0f);
        float w = helper.getTextWidth("hello");
        assertEquals(helper.getTextPaint().measureText("hello"), w, 0f);
        assertTrue(w > 0);
        // The longer text returns the earlier width, because the cached value is reused until
        // setTextWidthDirty marks it stale.
        assertEquals(w, helper.getTextWidth("a much longer text"), 0f);
        helper.setTextWidthDirty(true);
        assertEquals(helper.getTextPaint().measureText("a much longer text"), helper.getTextWidth("a much longer text"), 0f);

        // Applying the same appearance again is expected to leave both counts unchanged; a
        // different appearance raises each by one.
        helper.setTextAppearance(body, context);
        assertArrayEquals(new int[]{1, 1}, heard);
        helper.setTextAppearance(new TextAppearance(context, R.style.TextAppearance_MaterialComponents_Headline1), context);
        assertArrayEquals(new int[]{2, 2}, heard);
    }
}
