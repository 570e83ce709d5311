// Stands in for ShapeView's ShapeDrawableBuilder (com.hjq.shape.builder).
package com.hjq.shape.builder;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Builds a rounded, filled, outlined background and sets it on the view. */
public class ShapeDrawableBuilder {

    private final View mView;
    private final GradientDrawable mDrawable = new GradientDrawable();
    private int mStrokeWidth;
    private int mStrokeColor;

    /**
     * Takes only the view, so no XML shape attributes reach it, unlike ShapeView's builder, which
     * reads them.
     */
    public ShapeDrawableBuilder(View view) {
        mView = view;
    }

    public ShapeDrawableBuilder setRadius(float radius) {
        mDrawable.setCornerRadius(radius);
        return this;
    }

    public ShapeDrawableBuilder setSolidColor(int color) {
        mDrawable.setColor(color);
        return this;
    }

    public ShapeDrawableBuilder setStrokeWidth(int width) {
        mStrokeWidth = width;
        return this;
    }

    public ShapeDrawableBuilder setStrokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public void intoBackground() {
        mDrawable.setStroke(mStrokeWidth, mStrokeColor);
        mView.setBackground(mDrawable);
    }
}
