/*
 * Exposes one camera object that forwards every camera call to a single live implementation,
 * Camera1, Camera2 or Camera1Preview, picked from the options' api type. Single listeners and
 * listener lists are cached here so each newly built implementation gets them re-attached.
 * Switching api is two-step: useApi releases the current implementation and falls back to the
 * DummyCamera sentinel, and the internal lifecycle listener's onReleased calls useApi again to
 * build the new one. A built implementation is only initialised after the CAMERA permission is
 * granted through RxPermissions; a destroyed or finishing activity, a refusal or a failed request
 * notify the external lifecycle listeners with error code 999.
 */
package com.tencent.jasmine.camera.api;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.jasmine.camera.core.DummyCamera;
import com.tencent.jasmine.camera.core.api1.Camera1;
import com.tencent.jasmine.camera.core.api1.Camera1Preview;
import com.tencent.jasmine.camera.core.api2.Camera2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;

public class Camera implements CameraApi {
    private static final Logger logger = LoggerFactory.getLogger(Camera.class);
    public static final String TAG = Camera.class.getSimpleName();

    /**
     * DummyCamera.INSTANCE doubles as the "nothing built" marker: useApi builds only while camera
     * is this sentinel, and otherwise releases the current one.
     */
    private CameraApi camera = DummyCamera.INSTANCE;
    /**
     * Set by release() and never cleared. While it is true, onReleased() builds nothing, a
     * permission granted late initialises nothing and the flash calls are ignored.
     */
    private volatile boolean isReleased = false;
    /**
     * Shared with every implementation built from it; setApi writes apiType into it before
     * rebuilding.
     */
    private CameraOptions options;

    /**
     * These three single listeners are kept so useApi can hand them to each new implementation;
     * they may still be null when passed on.
     */
    private OnFocusFinishedListener onFocusFinishedListener;
    private OnPictureTakenListener onPictureTakenListener;
    private OnVideoRecordLifecycleListener onVideoRecordLifecycleListener;


    /**
     * Added to every implementation before any external listener; onReleased is its only callback
     * that does anything, and it drives the build half of an api switch.
     */
    private CameraApi.OnCameraLifecycleListener onCameraLifecycleListener = new OnCameraLifecycleListener() {
        @Override
        public void onReleased() {
            // Once the previous implementation is released, bring up the newly selected one
            if (!isReleased) {
                useApi();
            }
        }

        @Override
        public void onInited() {

        }

        @Override
        public void onCameraPreviewing() {

        }

        @Override
        public void onCameraOpen() {

        }

        @Override
        public void onCameraRecovered() {

        }

        @Override
        public void onCameraClosed() {

        }

        @Override
        public void onCameraError(int reason) {

        }
    };

    /**
     * Copy-on-write lists let the loops in useApi and notifyCameraFatalError iterate a snapshot
     * while listeners are added or removed without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CameraApi.OnCameraLifecycleListener> onCameraLifecycleListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OnZoomChangedListener> onZoomChangedListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OnScaleChangedListener> onScaleChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Builds and requests permission immediately, so options must already hold an activity;
     * getActivity() returning null fails at the isDestroyed or isFinishing call.
     */
    public Camera(CameraOptions options) {
        this.options = options;
        useApi();

    }

    /**
     * Does nothing; the real init() of the implementation is called from the permission subscriber
     * in useApi.
     */
    @Override
    public void init() {
    }

    public int getApi() {
        return options.getApiType();
    }

    /**
     * Same value is a no-op. Example: api 1 live, setApi(2) stores 2, useApi releases Camera1 and
     * sets the dummy, then Camera1's onReleased runs useApi, which now builds Camera2.
     */
    public void setApi(int api) {
        if (options.getApiType() != api) {
            options.apiType(api);
            useApi();
        }
    }

    /**
     * Each call either builds (camera is the dummy) or releases (a real implementation is live),
     * never both.
     */
    private void useApi() {
        logger.debug("Use api@@@: " + this.options.getApiType());

        if (camera == DummyCamera.INSTANCE) {
            switch (this.options.getApiType()) {
                case CameraOptions.CAMERA_API_1:
                    camera = new Camera1(this.options);

                    break;
                case CameraOptions.CAMERA_API_2:
                    // Camera2 needs Lollipop (SDK 21); below that the
                    // UnsupportedOperationException reaches whoever called useApi, for example the
                    // constructor or setApi.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("CamLog", "当前手机版本" + android.os.Build.VERSION.SDK_INT + "不支持 Camera2");
                        throw new UnsupportedOperationException("当前手机版本" + android.os.Build.VERSION.SDK_INT + "不支持 Camera2");
                    } else {
                        camera = new Camera2(this.options);
                        Log.i("CamLog", "当前手机版本" + android.os.Build.VERSION.SDK_INT + "支持 Camera2");
                    }
                    break;
                case CameraOptions.CAMERA_API_1_preview:
                    camera = new Camera1Preview(this.options);
                    break;
                default:
                    throw new UnsupportedOperationException("不支持的相机 Api: " + this.options.getApiType());
            }


            // Re-attaches every cached listener so a switch keeps the caller's registrations
            // without asking them to register again.
            camera.setOnPictureTakenListener(onPictureTakenListener);
            camera.setOnFocusFinishedListener(onFocusFinishedListener);
            camera.setOnVideoRecordLifecycleListener(onVideoRecordLifecycleListener);
            camera.addOnCameraLifecycleListener(onCameraLifecycleListener);

            for (CameraApi.OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                camera.addOnCameraLifecycleListener(listener);
            }

            for (OnZoomChangedListener listener : onZoomChangedListeners) {
                camera.addOnZoomChangedListener(listener);
            }

            for (OnScaleChangedListener listener : onScaleChangedListeners) {
                camera.addOnScaleChangedListener(listener);
            }

            // isDestroyed exists only from SDK 17, hence the guard; the implementation is already
            // built and wired but stays uninitialised on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (options.getActivity().isDestroyed()) {
                    notifyCameraFatalError();
                    return;
                }
            }

            if (options.getActivity().isFinishing()) {
                notifyCameraFatalError();
            } else {
                // The permission result arrives asynchronously, so useApi returns before init()
                // has run.
                RxPermissions rxPermissions = new RxPermissions(options.getActivity());
                rxPermissions
                        .request(Manifest.permission.CAMERA)
                        .subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                notifyCameraFatalError();
                            }

                            @Override
                            public void onNext(Boolean accepted) {
                                // init() runs only once the permission is granted, and not after
                                // release(). A refusal or a failed request reports the fatal error
                                // instead.
                                if (accepted) {
                                    if (!isReleased) {
                                        camera.init();
                                    }
                                } else {
                                    Log.d(TAG, "Camera failed to be initialized. No Permission.");
                                    notifyCameraFatalError();
                                }
                            }
                        });
            }
        } else {
            // Release the current implementation first; onReleased() switches to the new one
            camera.release();
            // Pointing back at the sentinel is what lets the next useApi call take the build
            // branch.
            camera = DummyCamera.INSTANCE;
        }

    }

    /**
     * Only externally added lifecycle listeners hear this; the internal listener is not in the
     * list, and with an empty list nothing is reported.
     */
    private void notifyCameraFatalError() {
        logger.debug("notifyCameraFatalError() called with: ");
        for (CameraApi.OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
            listener.onCameraError(999);
        }
    }

    /**
     * This and the forwarding methods below reach whatever camera currently holds, which is
     * DummyCamera between a switch's release and the next build.
     */
    @Override
    public void updateCameraOption(CameraOptions newOptions) {
        camera.updateCameraOption(newOptions);
    }

    @Override
    public void setFocusMode(int mode) {
        camera.setFocusMode(mode);
    }

    @Override
    public int getFocusMode() {
        return camera.getFocusMode();
    }

    @Override
    public List<Integer> getSupportedFocusModes() {
        return camera.getSupportedFocusModes();
    }

    @Override
    public List<Integer> getSupportedExposureModes() {
        return camera.getSupportedExposureModes();
    }

    @Override
    public void setExposureMode(int mode) {
        camera.setExposureMode(mode);
    }

    @Override
    public int getPreviewDirection() {
        return camera.getPreviewDirection();
    }

    @Override
    public void focus() {
        camera.focus();
    }

    @Override
    public void focusOnRect(List<FocusingRect> focusingRects) {
        camera.focusOnRect(focusingRects);
    }

    @Override
    public void takePicture() {
        camera.takePicture();
    }

    @Override
    public void recordVideo(VideoOptions videoOptions) {
        camera.recordVideo(videoOptions);
    }

    @Override
    public void stopRecord() {
        camera.stopRecord();
    }

    @Override
    public void setZoom(int zoom) {
        camera.setZoom(zoom);
    }

    @Override
    public int getZoom() {
        return camera.getZoom();
    }

    @Override
    public void zoomBy(int dz) {
        camera.zoomBy(dz);
    }

    @Override
    public int getMaxZoom() {
        return camera.getMaxZoom();
    }

    @Override
    public void zoomIn() {
        camera.zoomIn();
    }

    @Override
    public void zoomOut() {
        camera.zoomOut();
    }

    @Override
    public void setScale(float scale) {
        camera.setScale(scale);
    }

    @Override
    public float getMaxScale() {
        return camera.getMaxScale();
    }

    @Override
    public float getScale() {
        return camera.getScale();
    }

    @Override
    public void reset() {
        camera.reset();
    }

    /**
     * The flag is set before release so that the internal onReleased callback sees it and does not
     * build a replacement.
     */
    @Override
    public void release() {
        this.isReleased = true;
        camera.release();
    }

    @Override
    public void hideTextureView() {
        camera.hideTextureView();
    }


    @Override
    public void showTextureView() {
        camera.showTextureView();
    }


    /**
     * Stored as well as forwarded, so an implementation built by a later switch also receives it.
     */
    @Override
    public void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener) {
        this.onPictureTakenListener = onPictureTakenListener;
        camera.setOnPictureTakenListener(onPictureTakenListener);
    }

    @Override
    public void setOnVideoRecordLifecycleListener(OnVideoRecordLifecycleListener onVideoRecordLifecycleListener) {
        this.onVideoRecordLifecycleListener = onVideoRecordLifecycleListener;
        camera.setOnVideoRecordLifecycleListener(onVideoRecordLifecycleListener);
    }

    @Override
    public void setOnFocusFinishedListener(OnFocusFinishedListener onFocusFinishedListener) {
        this.onFocusFinishedListener = onFocusFinishedListener;
        camera.setOnFocusFinishedListener(onFocusFinishedListener);
    }

    /**
     * Duplicates, judged by contains, are ignored; a new listener goes into the cached list and
     * onto the current implementation.
     */
    @Override
    public void addOnCameraLifecycleListener(CameraApi.OnCameraLifecycleListener onCameraLifecycleListener) {
        if (onCameraLifecycleListeners.contains(onCameraLifecycleListener)) {
            return;
        }
        onCameraLifecycleListeners.add(onCameraLifecycleListener);

        camera.addOnCameraLifecycleListener(onCameraLifecycleListener);
    }

    /**
     * Removes from both places without a contains check; removing an unknown listener is passed on
     * to the implementation anyway.
     */
    @Override
    public void removeOnCameraLifecycleListener(CameraApi.OnCameraLifecycleListener onCameraLifecycleListener) {
        onCameraLifecycleListeners.remove(onCameraLifecycleListener);
        camera.removeOnCameraLifecycleListener(onCameraLifecycleListener);
    }

    @Override
    public void addOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        if (onZoomChangedListeners.contains(onZoomChangedListener)) {
            return;
        }
        onZoomChangedListeners.add(onZoomChangedListener);

        camera.addOnZoomChangedListener(onZoomChangedListener);
    }

    @Override
    public void removeOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        onZoomChangedListeners.remove(onZoomChangedListener);
        camera.removeOnZoomChangedListener(onZoomChangedListener);
    }

    @Override
    public void addOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        if (onScaleChangedListeners.contains(onScaleChangedListener)) {
            return;
        }
        onScaleChangedListeners.add(onScaleChangedListener);

        camera.addOnScaleChangedListener(onScaleChangedListener);
    }

    @Override
    public void removeOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        onScaleChangedListeners.remove(onScaleChangedListener);
        camera.removeOnScaleChangedListener(onScaleChangedListener);
    }

    @Override
    public void openFlashManual() {
        if (!isReleased) {
            camera.openFlashManual();
        }
    }

    @Override
    public void closeFlashManual() {
        if (!isReleased) {
            camera.closeFlashManual();
        }
    }

    /**
     * Only the Camera1Preview case asks the implementation; an api type outside the three
     * constants gives "default".
     */
    @Override
    public String description() {
        switch (this.options.getApiType()) {
            case CameraOptions.CAMERA_API_1:
                return "API_1";
            case CameraOptions.CAMERA_API_2:
                return "API_2";
            case CameraOptions.CAMERA_API_1_preview:
                return camera.description();
            default:
                return "default";
        }
    }

    /**
     * Differs from description: API_1 returns the implementation's toString, while Camera1Preview
     * still returns its description.
     */
    @Override
    public String toString() {
        switch (this.options.getApiType()) {
            case CameraOptions.CAMERA_API_1:
                return camera.toString();
            case CameraOptions.CAMERA_API_2:
                return "API_2";
            case CameraOptions.CAMERA_API_1_preview:
                return camera.description();
            default:
                return "default";
        }
    }
}
