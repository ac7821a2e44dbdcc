/*
 * The template is inflated into this view itself, and only the headline is filled from the ad.
 */
package com.brisania.earphonemodeoffon.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisania.earphonemodeoffon.beta.R;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.StyleOptions;

/**
 * Shows a native ad in the medium template (gnt_medium_template_view).
 */
public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the template's views as children of this
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.gnt_medium_template_view, this);
    }

    /**
     * The template keeps its own look; StyleOptions carries no settings.
     */
    public void setStyles(StyleOptions styles) {
    }

    /**
     * The layout must hold ad_headline. Every other template view keeps what the layout gives it.
     */
    public void setNativeAd(NativeAd nativeAd) {
        TextView headline = findViewById(R.id.ad_headline);
        headline.setText(nativeAd.getHeadline());
    }
}
