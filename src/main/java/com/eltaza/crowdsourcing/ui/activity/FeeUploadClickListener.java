package com.eltaza.crowdsourcing.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

// 将点击事件转交给 FeeUploadActivity 处理
public final class FeeUploadClickListener implements View.OnClickListener {
    /**
     * Values captured when the listener is built. They are passed on unchanged on every click.
     */
    public final FeeUploadActivity activity;
    public final ImageView imageView;
    public final LinearLayout linearLayout;
    public final ImageView otherImageView;
    public final int index;

    public FeeUploadClickListener(FeeUploadActivity feeUploadActivity, ImageView imageView, LinearLayout linearLayout, ImageView imageView2, int i) {
        this.activity = feeUploadActivity;
        this.imageView = imageView;
        this.linearLayout = linearLayout;
        this.otherImageView = imageView2;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the click with the captured views and index, so FeeUploadActivity can act on
        // the specific image that was tapped.
        activity.imageChoose(imageView, linearLayout, otherImageView, index);
    }
}
