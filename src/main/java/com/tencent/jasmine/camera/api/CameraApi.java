package com.tencent.jasmine.camera.api;

import java.util.List;

/**
 * 相机接口：生命周期、预览、对焦、曝光、缩放、拍照、录像以及各类监听。
 */
public interface CameraApi {

    void init();

    void reset();

    void release();

    void showTextureView();

    void hideTextureView();

    void updateCameraOption(CameraOptions newOptions);

    void setFocusMode(int mode);

    int getFocusMode();

    List<Integer> getSupportedFocusModes();

    void setExposureMode(int mode);

    List<Integer> getSupportedExposureModes();

    int getPreviewDirection();

    void focus();

    void focusOnRect(List<FocusingRect> focusingRects);

    void takePicture();

    void recordVideo(VideoOptions videoOptions);

    void stopRecord();

    void setZoom(int zoom);

    int getZoom();

    void zoomBy(int dz);

    int getMaxZoom();

    void zoomIn();

    void zoomOut();

    void setScale(float scale);

    float getMaxScale();

    float getScale();

    void openFlashManual();

    void closeFlashManual();

    String description();

    void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener);

    void setOnFocusFinishedListener(OnFocusFinishedListener onFocusFinishedListener);

    void setOnVideoRecordLifecycleListener(OnVideoRecordLifecycleListener onVideoRecordLifecycleListener);

    void addOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener);

    void removeOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener);

    void addOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener);

    void removeOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener);

    void addOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener);

    void removeOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener);

    interface OnCameraLifecycleListener {
        void onInited();

        void onCameraOpen();

        void onCameraPreviewing();

        void onCameraRecovered();

        void onCameraClosed();

        void onCameraError(int reason);

        void onReleased();
    }

    interface OnPictureTakenListener {
        /** data: 处理后的 JPEG */
        void onPictureTaken(byte[] data);

        void onPictureTakenError();
    }

    interface OnVideoRecordLifecycleListener {
        void onVideoRecordPrepared();

        void onVideoRecording();

        void onVideoRecorded(boolean isAutoStop, String videoPath);

        void onVideoRecordError();
    }

    interface OnFocusFinishedListener {
        void onFocusFinished(boolean success);
    }

    interface OnZoomChangedListener {
        void onZoomChanged(int zoom);
    }

    interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }
}
