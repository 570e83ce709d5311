/*
 * Click listener base that drops clicks Utils.isFastDoubleClick() flags as too fast and passes the
 * rest to onAntiFastClick.
 */
package com.eltaza.crowdsourcing.other;

import android.view.View;

public abstract class OnAntiFastClickListener implements View.OnClickListener{
    @Override
    public void onClick(View v) {
        //避免快速点击
        if (Utils.isFastDoubleClick()) {
            return;
        }
        onAntiFastClick(v);
    }

    public abstract void onAntiFastClick(View v);
}
