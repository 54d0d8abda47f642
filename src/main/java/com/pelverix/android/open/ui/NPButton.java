/*
 * A coloured button whose background is a layered drawable with a colour layer and an optional
 * shadow layer. The colour comes from XML attributes or setColor. While the button is pressed it
 * is drawn darker and without its shadow, and releasing it restores both. Each click listener is
 * wrapped so that clicks within a second of the last accepted one are dropped. Every colour or
 * shadow change goes through the same per-button drawable and is then set again as the background.
 */
package com.pelverix.android.open.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.android.R;

public class NPButton extends NPDrawableAlignedButton {
    
    /**
     * The base colour; pressed states are drawn from it without overwriting it, so releasing can
     * restore it.
     */
    private int color;
    private int textColor;
    /**
     * The button's own background, mutated so that its colour and shadow changes reach no other
     * button; made on first use.
     */
    private LayerDrawable layerDrawable;
    
    public NPButton(Context context) {
        super(context);
        initAttributes(context, null);
    }
    
    public NPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public NPButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }
    
    /**
     * Black background and white text are the defaults, and XML attributes override them when a
     * layout supplies them.
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        this.color = Color.BLACK;
        this.textColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NPButton);
            this.color = a.getColor(R.styleable.NPButton_np__button_color, this.color);
            this.textColor = a.getColor(R.styleable.NPButton_np__button_text_color, this.textColor);
            // The TypedArray is returned to the framework as soon as both values are read.
            a.recycle();
        }
        applyColor(this.color);
        setTextColor(this.textColor);
    }
    
    public void setColor(int color) {
        this.color = color;
        applyColor(color);
    }
    
    @SuppressLint("NewApi")
    private void applyColor(int color) {
        LayerDrawable layerDrawable = getLayerDrawable();
        GradientDrawable buttonColor = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.np__button_color);
        buttonColor.setColor(color);
        applyBackground(layerDrawable);
    }
    
    private void applyShadowAlpha(boolean visible) {
        LayerDrawable layerDrawable = getLayerDrawable();
        GradientDrawable shadow = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.np__button_shadow);
        // The shadow layer is optional; without it, the visibility change is skipped and the
        // background left as it is.
        if (shadow == null) {
            return;
        }
        if (visible) {
            shadow.setAlpha(255);
        } else {
            shadow.setAlpha(0);
        }
        applyBackground(layerDrawable);
    }

    protected LayerDrawable getLayerDrawable() {
        if (layerDrawable == null) {
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.np__button).mutate();
        }
        return layerDrawable;
    }
    
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // Convert color to HSV
            float[] hsv = new float[3];
            Color.colorToHSV(this.color, hsv);
            // Darken the color while pressed
            float lightness = hsv[2];
            // Only the HSV value is scaled, so each RGB channel shrinks by a quarter:
            // rgb(200,100,0) is drawn as rgb(150,75,0).
            hsv[2] = lightness * 0.75f;
            applyColor(Color.HSVToColor(hsv));
            // The shadow is hidden while pressed and shown again on release.
            applyShadowAlpha(false);
        } else {
            applyColor(this.color);
            applyShadowAlpha(true);
        }
    }

    @SuppressLint("NewApi")
    private void applyBackground(LayerDrawable layerDrawable) {
        // setBackground exists only from Jelly Bean onwards, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(layerDrawable);
        } else {
            setBackground(layerDrawable);
        }
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Every listener is wrapped, a null one included; the wrapper then does nothing on click.
        super.setOnClickListener(new SingleOnClickListener(l));
    }
    
    private class SingleOnClickListener implements OnClickListener {

        private long lastClickTime = 0;
        private final OnClickListener listener;
        
        public SingleOnClickListener(OnClickListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void onClick(View v) {
            long currentClick = SystemClock.elapsedRealtime();
            // Ignored clicks do not move lastClickTime, so the window counts from the last
            // accepted click: after one at 5000 ms, a click at 5600 is dropped and one at 6000
            // passes, since 1000 is not below 1000.
            if (currentClick - this.lastClickTime < 1000) {
                // Ignore clicks within a second of the previous one
                return;
            }
            this.lastClickTime = SystemClock.elapsedRealtime();
            if (listener != null) {
                listener.onClick(v);
            }
        }
        
    }

}
