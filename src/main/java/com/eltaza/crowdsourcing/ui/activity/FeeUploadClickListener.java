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
    public final ImageView receiptPhoto;
    public final LinearLayout addPhotoHint;
    public final ImageView retakePhoto;
    public final int position;

    public FeeUploadClickListener(FeeUploadActivity activity, ImageView receiptPhoto, LinearLayout addPhotoHint, ImageView retakePhoto, int position) {
        this.activity = activity;
        this.receiptPhoto = receiptPhoto;
        this.addPhotoHint = addPhotoHint;
        this.retakePhoto = retakePhoto;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the click with the captured views and position, so FeeUploadActivity can act on
        // the specific image that was tapped.
        activity.imageChoose(receiptPhoto, addPhotoHint, retakePhoto, position);
    }
}
