package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Wraps one TextPaint configured from a TextAppearance and caches the width of measured text. The
 * delegate is held only weakly and is told when the state or font changes.
 */
public class n_2 {

    private final TextPaint textPaint;

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    private TextAppearance textAppearance;

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    // cached width of the last measured text
    private float textWidth;
    // true while the cached width is stale
    private boolean textWidthDirty;

    /**
     * Weak so this helper never keeps the delegate alive. Every use must handle get() returning
     * null.
     */
    private WeakReference<TextDrawableDelegate> delegate;

    public n_2(TextDrawableDelegate delegate) {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textWidthDirty = true;
        this.delegate = new WeakReference<>(null);
        setDelegate(delegate);
    }

    public void setDelegate(TextDrawableDelegate delegate){
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Assigning the same instance again does nothing. Only a different appearance (or null)
        // triggers updates and notifications.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;

            if(textAppearance != null) {
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);

                TextDrawableDelegate stateDelegate = this.delegate.get();
                if (stateDelegate != null) {
                    // Copied before updateDrawState so the draw state is computed against the
                    // delegate's current drawable state.
                    this.textPaint.drawableState = stateDelegate.getState();
                }

                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);


                this.textWidthDirty = true;
            }

            // The delegate is notified even when the appearance is cleared to null.
            TextDrawableDelegate stateDelegate = this.delegate.get();
            if (stateDelegate != null) {
               stateDelegate.onTextSizeChange();

                stateDelegate.onStateChange(stateDelegate.getState());
            }

        }
    }

    public void setTextWidthDirty(boolean needsMeasure){
        this.textWidthDirty = needsMeasure;
    }

    /**
     * While not stale, the cached width is returned whatever text is passed. A text change needs
     * setTextWidthDirty(true) to get a new width.
     */
    public float getTextWidth(String text) {
        if(!this.textWidthDirty){
            return this.textWidth;
        }

        this.textWidth = this.calculateTextWidth(text);
        this.textWidthDirty = false;
        return this.textWidth;
    }

    private float calculateTextWidth(CharSequence charSequence) {
        // Null text measures as zero width.
        if (charSequence == null) {
            return 0.0f;
        }

        int n =charSequence.length();
        return this.textPaint.measureText(charSequence, 0, n);
    }

    /**
     * Requires setTextAppearance to have set a non-null appearance first.
     */
    public void updateTextPaintDrawState(Context context){
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }

    // marks the text width stale and notifies the delegate once a font has been loaded
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A synchronous result needs no work here, because setTextAppearance marks the width
            // stale itself right after.
            if(fontResolvedSynchronously) {
                return;
            }

            n_2.this.textWidthDirty =true;

            TextDrawableDelegate stateDelegate = n_2.this.delegate.get();
            if(stateDelegate!= null){
                stateDelegate.onTextSizeChange();
            }


        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            // Marked stale here too, so the next getTextWidth() remeasures with whatever typeface
            // the paint now holds.
            n_2.this.textWidthDirty=true;


            TextDrawableDelegate stateDelegate = n_2.this.delegate.get();
            if(stateDelegate!= null){
                stateDelegate.onTextSizeChange();
            }

        }
    };

    public interface TextDrawableDelegate {

        public boolean onStateChange(int[] state);

        public int[] getState();

        void onTextSizeChange();
    }
}
