/** Stand-in for angads25 toggle's LabeledSwitch: a pill-shaped ON/OFF switch that flips on tap. */
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    /**
     * The off track color is fixed in this stub, whereas the library's LabeledSwitch lets it be
     * set with setColorOff.
     */
    private static final int COLOR_OFF = 0xFFE0E0E0;

    private int colorOn = 0xFF4CAF50;
    private int colorBorder = 0xFF4CAF50;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public void setColorOn(int color) {
        colorOn = color;
        invalidate();
    }

    public void setColorBorder(int color) {
        colorBorder = color;
        invalidate();
    }

    /** A tap flips the state and tells the listener. */
    @Override
    public boolean performClick() {
        isOn = !isOn;
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        invalidate();
        return super.performClick();
    }

    /** Wrap-content size: 100dp x 40dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (100 * density), widthMeasureSpec),
                resolveSize((int) (40 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float stroke = Math.max(2f, height / 20f);
        bounds.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2);
        float radius = bounds.height() / 2;
        int trackColor = isOn ? colorOn : COLOR_OFF;

        // Track, then border.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(colorBorder);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // Thumb: right end when on, left end when off.
        float thumbRadius = radius - stroke * 1.5f;
        // The thumb jumps straight to its end here; the library's switch animates it between ends.
        float thumbX = isOn ? bounds.right - radius : bounds.left + radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, height / 2, thumbRadius, paint);

        // Label in the free half, dark on light tracks and white on dark ones.
        String label = isOn ? "ON" : "OFF";
        // The labels stay "ON" and "OFF" in this stub, while the library lets them be changed with
        // setLabelOn and setLabelOff.
        paint.setTextSize(height * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(isLight(trackColor) ? Color.DKGRAY : Color.WHITE);
        float textX = isOn ? (bounds.left + bounds.right - 2 * radius) / 2
                : (bounds.left + 2 * radius + bounds.right) / 2;
        float textY = height / 2 - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(label, textX, textY, paint);
    }

    private static boolean isLight(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma > 128;
    }
}
