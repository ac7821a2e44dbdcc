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

    private final TextPaint a;

    public TextPaint e() {
        return this.a;
    }

    private TextAppearance f;

    public TextAppearance d() {
        return this.f;
    }

    // cached width of the last measured text
    private float c;
    // true while the cached width is stale
    private boolean d;

    /**
     * Weak so this helper never keeps the delegate alive. Every use must handle get() returning
     * null.
     */
    private WeakReference<b_2> e;

    public n_2(b_2 delegate) {
        a = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        d = true;
        this.e = new WeakReference<>(null);
        g(delegate);
    }

    public void g(b_2 delegate){
        this.e = new WeakReference<>(delegate);
    }

    public void h(TextAppearance textAppearance, Context context) {
        // Assigning the same instance again does nothing. Only a different appearance (or null)
        // triggers updates and notifications.
        if (this.f != textAppearance) {
            this.f = textAppearance;

            if(textAppearance != null) {
                textAppearance.updateMeasureState(context, this.a, this.b);

                b_2 stateDelegate = this.e.get();
                if (stateDelegate != null) {
                    // Copied before updateDrawState so the draw state is computed against the
                    // delegate's current drawable state.
                    this.a.drawableState = stateDelegate.getState();
                }

                textAppearance.updateDrawState(context, this.a, this.b);


                this.d = true;
            }

            // The delegate is notified even when the appearance is cleared to null.
            b_2 stateDelegate = this.e.get();
            if (stateDelegate != null) {
               stateDelegate.a();

                stateDelegate.onStateChange(stateDelegate.getState());
            }

        }
    }

    public void i(boolean needsMeasure){
        this.d = needsMeasure;
    }

    /**
     * While not stale, the cached width is returned whatever text is passed. A text change needs
     * i(true) to get a new width.
     */
    public float f(String text) {
        if(!this.d){
            return this.c;
        }

        this.c = this.c(text);
        this.d = false;
        return this.c;
    }

    private float c(CharSequence charSequence) {
        // Null text measures as zero width.
        if (charSequence == null) {
            return 0.0f;
        }

        int n =charSequence.length();
        return this.a.measureText(charSequence, 0, n);
    }

    /**
     * Requires h to have set a non-null appearance first.
     */
    public void j(Context context){
        this.f.updateDrawState(context, this.a, this.b);
    }

    // marks the text width stale and notifies the delegate once a font has been loaded
    private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A synchronous result needs no work here, because h marks the width stale itself
            // right after.
            if(fontResolvedSynchronously) {
                return;
            }

            n_2.this.d =true;

            b_2 stateDelegate = n_2.this.e.get();
            if(stateDelegate!= null){
                stateDelegate.a();
            }


        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            // Marked stale here too, so the next f() remeasures with whatever typeface the paint
            // now holds.
            n_2.this.d=true;


            b_2 stateDelegate = n_2.this.e.get();
            if(stateDelegate!= null){
                stateDelegate.a();
            }

        }
    };

    public interface b_2 {

        public boolean onStateChange(int[] state);

        public int[] getState();

        void a();
    }
}
