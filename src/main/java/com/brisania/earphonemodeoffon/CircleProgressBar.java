package com.brisania.earphonemodeoffon;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.brisania.earphonemodeoffon.beta.R;

/**
 * Square ring view: a translucent full track plus an arc whose sweep is progress/max of 360
 * degrees.
 */
public class CircleProgressBar extends View {

    private int color =Color.DKGRAY;
    private int max =100;
    private int min =0;
    private float progress = 0;
    private RectF arcRect;
    private float strokeWidth = 4;
    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
     */
    private int  startAngle = -90;
    private Paint trackPaint;
    private Paint progressPaint;

    /**
     * @param attrs configure the progress bar with values from the attributes,if exist.
     */
    public CircleProgressBar(Context context , AttributeSet attrs) {
        super(context,attrs);
        initAttributes(context,attrs);
    }

    /**
     * initialize attributes values from xml.
     */
    private void initAttributes(Context context,AttributeSet attrs) {
        // init arc's box
        arcRect = new RectF();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,R.styleable.CircleProgressBar,0,0);

        //inti values from XML
        try {
            strokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_progressBarThickness, strokeWidth);
            progress = typedArray.getFloat(R.styleable.CircleProgressBar_progress, progress);
            color = typedArray.getInt(R.styleable.CircleProgressBar_progressbarColor, color);
            min = typedArray.getInt(R.styleable.CircleProgressBar_min, min);
            max = typedArray.getInt(R.styleable.CircleProgressBar_max, max);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }

        //init track paint
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track uses the same color at 30% of its alpha.
        trackPaint.setColor(withAlpha(color,0.3f));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        //init progress paint
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * @return new color with alpha.
     */
    public int withAlpha(int color , float alpha) {
        // Scales only the alpha channel. For example, alpha 255 with a factor of 0.3 gives 76.5,
        // rounded to 77.
        return Color.argb(Math.round(Color.alpha(color)* alpha),Color.red(color),Color.green(color),Color.blue(color));
    }

    /**
     * @return progress color
     */
    public int getColor() {
        return color;
    }

    /**
     * @return max value.
     */
    public int getMax() {
        return max;
    }

    /**
     * @return min vale
     */
    public int getMin() {
        return min;
    }

    /**
     * @return current progress value.
     */
    public float getProgress() {
        return progress;
    }
    /**
     * @return track stroke width.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw background on canvas
        canvas.drawOval(arcRect,trackPaint);
        //draw progress on canvas
        float sweepAngle=((progress*360)/(max));
        canvas.drawArc(arcRect,startAngle,sweepAngle,false,progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //check minimum height and use the largest param
        int height = getDefaultSize(this.getSuggestedMinimumHeight(),heightMeasureSpec);

        //check minimum width and use the largest param
        int width = getDefaultSize(this.getSuggestedMinimumWidth(),widthMeasureSpec);

        //implement square layout
        int size = Math.min(width,height);

        //set default layout size
        setMeasuredDimension(size,size);

        //update arc's box
        arcRect.set(0f+strokeWidth/2,
                0f+strokeWidth/2,
                size-strokeWidth/2,
                size-strokeWidth/2);

    }

    /**
     * @param color to paint circle
     */
    public void setColor(int color) {
        this.color=color;
        trackPaint.setColor(withAlpha(this.color,0.3f));
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    /**
     * @param max to update arc's max limit
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * @param min to update arc's ,min limit
     */
    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    /**
     * @param progress to set arc's progress.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
    /**
     * @param progress to set init arc's progress, with an animation.
     */
    public void setProgressWithAnimation(float progress) {
        // The "progress" name is resolved reflectively to setProgress/getProgress, so renaming
        // them breaks this. With one value, the start is read from getProgress.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this,"progress",progress);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }
    /**
     * @param mStrokeWidth to update arc's stroke width.
     */
    public void setStrokeWidth(float mStrokeWidth) {
        this.strokeWidth = mStrokeWidth;
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        // The stroke width changes the arc inset computed in onMeasure.
        requestLayout();//call onMeasure method
    }

}
