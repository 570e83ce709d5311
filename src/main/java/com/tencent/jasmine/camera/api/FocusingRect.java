/*
 * Holds one focus or metering region in a square space spanning -MAX_VALUE to MAX_VALUE, plus a
 * weight clamped to 1 to 1000, and converts it for either camera api. For api 1 the region is only
 * rotated into the camera's orientation; for api 2 it is rotated, shifted to 0 to 2*MAX_VALUE and
 * scaled into the crop region. Rotation accepts only 0, 90, 180 or 270.
 */
package com.tencent.jasmine.camera.api;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚焦的矩形
 *
 */

public class FocusingRect {
    private static final Logger logger = LoggerFactory.getLogger(FocusingRect.class);


    public static final int MAX_VALUE = 1000;
    public static final int MIN_WEIGHT = 1;
    public static final int MAX_WEIGHT = 1000;

    /**
     * 选择的区域
     */
    private Rect rect;
    /**
     * 权重
     */
    private int weight;

    /**
     * Example: weight 0 becomes 1 and weight 5000 becomes 1000.
     */
    public FocusingRect(Rect rect, int weight) {
        this.rect = rect;
        this.weight = Math.min(Math.max(weight, MIN_WEIGHT), MAX_WEIGHT);
    }

    /**
     * 将roi旋转回相机自身坐标系
     *
     */
    public android.hardware.Camera.Area toArea(int displayOrientation) {
        // Rotation by displayOrientation; any value other than the four right angles throws
        // IllegalArgumentException.
        return new android.hardware.Camera.Area(rotateRectCounterClockwise(rect, displayOrientation), weight);
    }

    /**
     * roi旋转到相机坐标系,并映射到当前缩放区域
     *
     */
    public MeteringRectangle toMeteringRectangle(int sensorOrientation, Rect cropRegion) {
        Rect rect = new Rect(rotateRectCounterClockwise(this.rect, sensorOrientation));

        // Moves the -1000 to 1000 range to 0 to 2000, so the division below maps it onto 0 to the
        // crop width or height.
        rect.offset(MAX_VALUE, MAX_VALUE);

        // Example: crop (0,0,4000,3000), left -1000 becomes 0 then 0; right 1000 becomes 2000 then
        // 4000. Integer division truncates, and results are clamped to at least 0 and at most the
        // crop's right or bottom.
        rect.left = Math.max(rect.left * cropRegion.width() / (MAX_VALUE * 2)
                + cropRegion.left, 0);
        rect.top = Math.max(rect.top * cropRegion.height() / (MAX_VALUE * 2)
                + cropRegion.top, 0);
        rect.right = Math.min(rect.right * cropRegion.width() / (MAX_VALUE * 2)
                + cropRegion.left, cropRegion.right);
        rect.bottom = Math.min(rect.bottom * cropRegion.height() / (MAX_VALUE * 2)
                + cropRegion.top, cropRegion.bottom);
        return new MeteringRectangle(rect, weight); // focus Area
    }

    /**
     * Rotate Rect counter clockwise
     *
     */
    private Rect rotateRectCounterClockwise(Rect rect, int degree) {
        Rect rotated = new Rect();
        // Example at 90: (100,200,300,400) becomes (200,-300,400,-100), so left stays below right
        // and top below bottom.
        switch (degree) {
            case 0:
                // No rotation
                rotated.set(rect);
                break;
            case 90:
                rotated.left = rect.top;
                rotated.top = -rect.right;
                rotated.right = rect.bottom;
                rotated.bottom = -rect.left;
                break;
            case 180:
                rotated.left = -rect.right;
                rotated.top = -rect.bottom;
                rotated.right = -rect.left;
                rotated.bottom = -rect.top;
                break;
            case 270:
                rotated.left = -rect.bottom;
                rotated.top = rect.left;
                rotated.right = -rect.top;
                rotated.bottom = rect.right;
                break;
            default:
                throw new IllegalArgumentException(
                        "Not supported rotation: " + degree);
        }
        return rotated;
    }
}
