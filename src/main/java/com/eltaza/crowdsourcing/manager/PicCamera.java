/*
 * Wraps a library camera that takes fixed-size photos. init builds the options (continuous-picture
 * focus, a 1920x1080 photo size, camera API 1, a location provider), creates mCamera, registers a
 * lifecycle listener and starts the camera. The listener keeps mIsCameraOpen in step with preview
 * state and forwards the preview start to an optional OnCameraListener. takePicture and
 * setExposureMode act on the camera created by init, so init must run first.
 */
package com.eltaza.crowdsourcing.manager;

import android.app.Activity;

import com.eltaza.crowdsourcing.camera.CameraLocationProvider;
import com.tencent.jasmine.camera.api.AutoFitTextureView;
import com.tencent.jasmine.camera.api.Camera;
import com.tencent.jasmine.camera.api.CameraApi;
import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.size.basic.Size;

public class PicCamera {

    private static final String TAG = PicCamera.class.getSimpleName();
    /**
     * These flash values are mapped to auto-exposure modes in setExposureMode, and any other value
     * is ignored.
     */
    public static final int FLASH_OFF = 0x00;
    public static final int FLASH_ON = 0x01;
    public static final int FLASH_AUTO = 0x02;
    public static final Size BUS_CAMERA_SIZE = new Size(1920, 1080);

    private Camera mCamera;
    public interface OnCameraListener {
        void onCameraOpen();
    }

    public void init(Activity activity, AutoFitTextureView textureView) {
        CameraOptions options = new CameraOptions()
                .focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE)
                .activity(activity)
                .textureView(textureView)
                .locationProvider(new CameraLocationProvider())
                .photoSize(BUS_CAMERA_SIZE) //输入照片的size
                .setCameraSizeStrategy(isSpecialPhone() ? CameraOptions.CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FRAME_FIRST : CameraOptions.CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FIRST)
                .apiType(CameraOptions.CAMERA_API_1);
        mCamera = new Camera(options);
        mCamera.addOnCameraLifecycleListener(new CameraApi.OnCameraLifecycleListener() {
            @Override
            public void onInited() {

            }

            @Override
            public void onCameraOpen() {

            }

            @Override
            public void onCameraError(int errCode) {

            }

            // Only the start of preview marks the camera open, not onCameraOpen, so a picture can
            // be taken only once frames are flowing.
            @Override
            public void onCameraPreviewing() {
                mIsCameraOpen = true;
                if (mOnCameraListener != null) {
                    mOnCameraListener.onCameraOpen();
                }
            }

            @Override
            public void onCameraRecovered() {

            }

            // Clearing the flag turns later takePicture calls into no-ops until preview starts
            // again.
            @Override
            public void onCameraClosed() {
                mIsCameraOpen = false;
            }

            @Override
            public void onReleased() {

            }
        });

        mCamera.init();
    }


    /**
     * Because this returns false, init always picks CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FIRST.
     */
    private boolean isSpecialPhone() {
        return false;
    }

    public void release() {
        if (mCamera == null) {
            return;
        }
        mCamera.release();
    }

    private boolean mIsCameraOpen = false;
    public void takePicture() {
        if (mCamera == null) {
            return;
        }

        // Before preview starts, the call is dropped silently and no picture callback follows.
        if (mIsCameraOpen) {
            mCamera.takePicture();
        }
    }

    /**
     * Call this after init, which creates mCamera.
     */
    public void setOnPicTakenListener(CameraApi.OnPictureTakenListener onPicTakenListener) {
        mCamera.setOnPictureTakenListener(onPicTakenListener);
    }

    /**
     * For example, FLASH_AUTO (2) selects CONTROL_AE_MODE_ON_AUTO_FLASH, while 3 matches no branch
     * and leaves the mode unchanged.
     */
    public void setExposureMode(int flashType) {
        if (mCamera == null) {
            return;
        }

        if (flashType == FLASH_ON) {
            mCamera.setExposureMode(CameraOptions.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else if (flashType == FLASH_OFF) {
            mCamera.setExposureMode(CameraOptions.CONTROL_AE_MODE_OFF);
        } else if (flashType == FLASH_AUTO) {
            mCamera.setExposureMode(CameraOptions.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    /**
     * Holds one listener, so a new setter call replaces the old one. It may be null, which
     * onCameraPreviewing checks for.
     */
    private OnCameraListener mOnCameraListener;
    public void setOnCameraListener(OnCameraListener onCameraListener) {
        mOnCameraListener = onCameraListener;
    }
}
