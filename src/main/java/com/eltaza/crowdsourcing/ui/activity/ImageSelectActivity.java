package com.eltaza.crowdsourcing.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选图：复制到应用缓存目录，把文件路径交给监听
 */
public final class ImageSelectActivity extends Activity {

    // Java 接口：调用方用 List 或 MutableList 覆写 onSelected 都可以
    public interface OnPhotoSelectListener {
        void onSelected(List<String> data);

        default void onCancel() {
        }
    }

    private static final String INTENT_KEY_MAX = "max";
    private static OnPhotoSelectListener sListener;

    public static void start(Activity activity, int maxSelect, OnPhotoSelectListener listener) {
        sListener = listener;
        activity.startActivity(new Intent(activity, ImageSelectActivity.class).putExtra(INTENT_KEY_MAX, maxSelect));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(INTENT_KEY_MAX, 1) > 1);
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            onActivityResult(1, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnPhotoSelectListener listener = sListener;
        sListener = null;
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<String> paths = new ArrayList<>();
        int max = getIntent().getIntExtra(INTENT_KEY_MAX, 1);
        for (Uri uri : uris.subList(0, Math.min(max, uris.size()))) {
            File file = new File(getCacheDir(), System.currentTimeMillis() + "_" + paths.size() + ".jpg");
            try {
                if (FileIOUtils.writeFileFromIS(file, getContentResolver().openInputStream(uri))) {
                    paths.add(file.getPath());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            if (paths.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onSelected(paths);
            }
        }
        finish();
    }
}
