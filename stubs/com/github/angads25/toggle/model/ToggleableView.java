/** Stand-in for angads25 toggle's ToggleableView: a view with an on/off state and a toggle listener. */
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends View {
    protected boolean isOn;
    protected OnToggledListener onToggledListener;

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOn() {
        return isOn;
    }

    /** Sets the state without telling the listener. */
    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        onToggledListener = listener;
    }
}
