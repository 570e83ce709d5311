/*
 * Looks up camera ids by facing and reports a camera's largest still-picture size through the
 * legacy Camera API.
 */
package com.eltaza.crowdsourcing.other;

import android.hardware.Camera;

/**
 * 前后摄像头的 id 和最大拍照像素
 */
public final class CameraUtils {

    /** 前置摄像头 id，没有时为 -1 */
    public static int HasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** 后置摄像头 id，没有时为 -1 */
    public static int HasBackCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first matching id in enumeration order.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** 最大拍照尺寸的万像素数，没有相机或读不到时为 "无" */
    public static String getCameraPixels(int cameraId) {
        if (cameraId < 0) {
            return "无";
        }
        Camera camera = null;
        try {
            // Opening throws if the camera is in use or unavailable, and the finally block
            // releases it either way.
            camera = Camera.open(cameraId);
            long max = 0;
            for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                max = Math.max(max, (long) size.width * size.height);
            }
            // Pixels are divided by 10000 and truncated: 4000 by 3000 gives 12000000, shown as
            // "1200".
            return max == 0 ? "无" : String.valueOf(max / 10000);
        } catch (RuntimeException e) {
            return "无";
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
