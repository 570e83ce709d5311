/*
 * Loads image files that ImageUtil decodes with its decrypt step, reading each whole file into
 * memory first. loadEncryptBitmapIntoIv works out a target size from the ImageView's measured
 * size, params, max size, a caller default or the display, then decodes on IOThreader and hands
 * the result to the view in postRun. The class also offers a size probe, a byte copy between paths
 * and a centered crop.
 */
package com.eltaza.crowdsourcing.camera;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltaza.crowdsourcing.other.IOThreader;
import com.eltaza.crowdsourcing.other.ImageUtil;
import com.eltaza.crowdsourcing.other.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class FileBitmapUtil {
    /**
     * Decodes with a fixed 1280x720 target.
     */
    public static Bitmap loadEncryptBitmapFromPath(String path) {
        return loadEncryptBitmapFromPath(path, 1280, 720);
    }

    /**
     * A missing path throws IllegalStateException instead of returning null.
     */
    public static Bitmap loadEncryptBitmapFromPath(String path, int width, int height) {
        File file = new File(path);
        if (file.exists()) {
            return ImageUtil.decryptDecodeBitmap(readFile(file), width, height);
        }
        throw new IllegalStateException("目标文件不存在：" + file);
    }

    /**
     * The size comes from the file's bytes through ImageUtil, with the same rule for a missing
     * file.
     */
    public static Size getBitmapSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return ImageUtil.getBitmapSize(readFile(file));
        }
        throw new IllegalStateException("目标文件不存在：" + file);
    }

    public static void loadEncryptBitmapIntoIv(final String path, final ImageView imageView) {
        // The -1 defaults make the size fall back to the view's own values, then to the display.
        loadEncryptBitmapIntoIv(path, imageView, -1, -1);
    }

    public static void loadEncryptBitmapIntoIv(final String path, final ImageView imageView, int defaultWidth, int defaultHeight) {
        // The target size is read on the calling thread because it reads view state; only decoding
        // is posted.
        final int expectWidth = getExpectWidth(imageView, defaultWidth);
        final int expectHeight = getExpectHeight(imageView, defaultHeight);
        IOThreader.post(new IOThreader.IORunnable<Bitmap>() {
            @Override
            protected Bitmap run() {
                try {
                    return FileBitmapUtil.loadEncryptBitmapFromPath(path, expectWidth, expectHeight);
                } catch (Throwable th) {
                    th.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void postRun(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Copies the bytes read from encryptPath to decryptPath through Utils.writeToFile; returns
     * false when the source does not exist.
     */
    public static boolean decryptFile(String encryptPath, String decryptPath) {
        File file = new File(encryptPath);
        if (!file.exists()) {
            return false;
        }
        return Utils.writeToFile(new File(decryptPath), readFile(file));
    }

    /**
     * Crops from the center, clamping each target to the source size. Example: 1920x1080 cropped
     * to 1280x720 starts at (320, 180); an odd leftover rounds the offset down.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (targetWidth > width) {
            targetWidth = width;
        }
        if (targetHeight > height) {
            targetHeight = height;
        }
        return Bitmap.createBitmap(bitmap, (width - targetWidth) / 2, (height - targetHeight) / 2, targetWidth, targetHeight, null, false);
    }

    /**
     * Reads the file in 1 KB chunks until end of stream; try-with-resources closes it. Returns
     * null for a path that is not a regular file, or on IOException.
     */
    private static byte[] readFile(File file) {
        if (file.isFile()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        return byteArrayOutputStream.toByteArray();
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            System.out.println("文件不存在！");
            return null;
        }
    }

    /**
     * Picks the decode height in this order: the measured height unless the params are absent or
     * wrap_content, then a positive params height, then ImageView's max height, then the caller
     * default, and last the display height. A null view gives 0. Example: an unmeasured view with
     * MATCH_PARENT has a height of 0 and a params height of -1, so it falls through to the max
     * height or the default.
     */
    private static int getExpectHeight(ImageView imageView, int defaultHeight) {
        ViewGroup.LayoutParams layoutParams;
        if (imageView == null) {
            return 0;
        }
        int height = ((layoutParams = imageView.getLayoutParams()) == null || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) ? 0 : imageView.getHeight();
        if (height <= 0 && layoutParams != null) {
            height = layoutParams.height;
        }
        if (height <= 0) {
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        }
        if (height > 0) {
            defaultHeight = height;
        }
        return defaultHeight <= 0 ? imageView.getContext().getResources().getDisplayMetrics().heightPixels : defaultHeight;
    }

    /**
     * Same fallback order as getExpectHeight, applied to width.
     */
    private static int getExpectWidth(ImageView imageView, int defaultWidth) {
        ViewGroup.LayoutParams layoutParams;
        if (imageView == null) {
            return 0;
        }
        int width = ((layoutParams = imageView.getLayoutParams()) == null || layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) ? 0 : imageView.getWidth();
        if (width <= 0 && layoutParams != null) {
            width = layoutParams.width;
        }
        if (width <= 0) {
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        }
        if (width > 0) {
            defaultWidth = width;
        }
        return defaultWidth <= 0 ? imageView.getContext().getResources().getDisplayMetrics().widthPixels : defaultWidth;
    }

    // Reads a private int field of ImageView via reflection; 0 when unset or unbounded.
    private static int getImageViewFieldValue(ImageView imageView, String fieldName) {
        int result = 0;
        try {
            Field declaredField = ImageView.class.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            int value = declaredField.getInt(imageView);
            // Integer.MAX_VALUE is excluded because ImageView uses it to mean no limit.
            if (value > 0 && value < Integer.MAX_VALUE) {
                result = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
