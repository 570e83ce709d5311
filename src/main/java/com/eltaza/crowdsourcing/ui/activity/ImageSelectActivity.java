/*
 * Picks an image through ACTION_GET_CONTENT and copies the chosen content into a timestamped .jpg
 * in the app cache folder. It then hands that file path to the listener stored by start. One of
 * onSelected or onCancel fires, and the static listener is cleared first so it is used only once.
 */
package com.eltaza.crowdsourcing.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

/**
 * 从相册选一张图：复制到应用缓存目录，把文件路径交给监听
 */
public final class ImageSelectActivity extends Activity {

    // Java 接口：调用方用 List 或 MutableList 覆写 onSelected 都可以
    public interface OnPhotoSelectListener {
        void onSelected(List<String> data);

        default void onCancel() {
        }
    }

    /**
     * The listener is static so it outlives recreation of this activity, and a later start
     * replaces it.
     */
    private static OnPhotoSelectListener sListener;

    /** Every caller asks for one picture (maxSelect 1). */
    public static void start(Activity activity, int maxSelect, OnPhotoSelectListener listener) {
        sListener = listener;
        activity.startActivity(new Intent(activity, ImageSelectActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the picker was already launched, and its result still arrives in
        // onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // Without a picker app, the cancel path runs directly: the listener gets onCancel and
            // the activity finishes.
            onActivityResult(1, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnPhotoSelectListener listener = sListener;
        sListener = null;
        // A cancelled pick, missing data or a null URI all leave uri null, so nothing is copied.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        boolean copied = false;
        try {
            // copied stays false when there is no URI, the URI cannot be opened, or the write
            // fails, and each of these ends in onCancel.
            copied = uri != null && FileIOUtils.writeFileFromIS(file, getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            if (copied) {
                listener.onSelected(Collections.singletonList(file.getPath()));
            } else {
                listener.onCancel();
            }
        }
        finish();
    }
}
