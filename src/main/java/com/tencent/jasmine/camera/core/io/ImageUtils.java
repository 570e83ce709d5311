package com.tencent.jasmine.camera.core.io;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {
    /**
     * 顺时针旋转 angle 度。返回新图时回收原图；angle 为 0 时原样返回。
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        if (angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
