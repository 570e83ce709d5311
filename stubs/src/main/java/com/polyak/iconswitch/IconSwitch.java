// Stands in for IconSwitch (com.polyak.iconswitch): a two-sided switch that flips on each click.
package com.polyak.iconswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing and flips at once without animation; IconSwitch itself shows two icons and a
 * sliding thumb.
 */
public class IconSwitch extends View {

    private Checked mChecked = Checked.LEFT;
    private CheckedChangeListener mListener;

    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mChecked = mChecked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT;
        if (mListener != null) {
            mListener.onCheckChanged(mChecked);
        }
        return super.performClick();
    }

    public enum Checked {
        LEFT, RIGHT
    }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }
}
