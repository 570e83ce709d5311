package com.tencent.jasmine.camera.core.utils;

import android.util.Size;

import java.util.Comparator;

/**
 * 按面积比较 Camera2 的尺寸。
 */
public class CompareSizesByArea implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                - (long) rhs.getWidth() * rhs.getHeight());
    }
}
