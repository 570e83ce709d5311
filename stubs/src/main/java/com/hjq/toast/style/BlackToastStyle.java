// Stands in for Toaster's BlackToastStyle (com.hjq.toast.style).
package com.hjq.toast.style;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** White text on the box, size and padding that the subclass gives. */
public abstract class BlackToastStyle {

    public View createView(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0xEEFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(context));
        view.setPadding(getHorizontalPadding(context), getVerticalPadding(context), getHorizontalPadding(context), getVerticalPadding(context));
        view.setBackground(getBackgroundDrawable(context));
        return view;
    }

    /**
     * Abstract here, unlike Toaster's BlackToastStyle, which is concrete and gives its own
     * background, text size and padding.
     */
    protected abstract Drawable getBackgroundDrawable(Context context);

    protected abstract float getTextSize(Context context);

    protected abstract int getHorizontalPadding(Context context);

    protected abstract int getVerticalPadding(Context context);
}
