// Stand-in for FlycoRoundView's RoundViewDelegate: paints its view's background as a rounded
// rectangle and repaints it whenever a colour or the stroke width changes.
package com.flyco.roundview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class RoundViewDelegate {
    private final View view;
    private int backgroundColor = Color.TRANSPARENT;
    private int strokeColor = Color.GRAY;
    private int strokeWidth;

    /** A plain android:background colour becomes the rounded fill; other backgrounds stay until a setter runs. */
    public RoundViewDelegate(View view) {
        this.view = view;
        if (view.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) view.getBackground()).getColor();
            paint();
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        paint();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        paint();
    }

    /** In dp. */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint();
    }

    private void paint() {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        // The radius is fixed at 6dp in this stub; FlycoRoundView takes it from rv_cornerRadius or
        // setCornerRadius.
        drawable.setCornerRadius(6 * density);
        drawable.setColor(backgroundColor);
        drawable.setStroke(Math.round(strokeWidth * density), strokeColor);
        view.setBackground(drawable);
    }
}
