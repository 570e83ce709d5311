/*
 * Drives a device camera through the legacy android.hardware.Camera API by overriding AbsCamera's
 * do* hooks and reporting back through the base class's on* callbacks. doOpenCamera picks a camera
 * by facing and opens it, then setUpCamera binds the TextureView surface, sets the display
 * orientation, chooses preview, photo and video sizes through a CameraSizeManager strategy, and
 * applies focus, scene, flash and JPEG settings in one setParameters call. Focus, zoom, flash and
 * recording calls all read and write cameraInternal's Parameters, so they expect an open camera.
 * Pictures come either from takePicture's JPEG callback or, when the chosen sizes ask for it, from
 * the next NV21 preview frame compressed to JPEG. Video goes through a SimpleRecorder held in the
 * base-class field simpleRecorder.
 */
package com.tencent.jasmine.camera.core.api1;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;

import com.tencent.jasmine.camera.CameraConst;
import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.api.FocusingRect;
import com.tencent.jasmine.camera.api.VideoOptions;
import com.tencent.jasmine.camera.core.AbsCamera;
import com.tencent.jasmine.camera.core.media.SimpleRecorder;
import com.tencent.jasmine.camera.size.CameraSizeManager;
import com.tencent.jasmine.camera.size.LegacyStrategy;
import com.tencent.jasmine.camera.size.PhotoRatioFramePreferStrategy;
import com.tencent.jasmine.camera.size.PhotoRatioPreferStrategy;
import com.tencent.jasmine.camera.size.PhotoSizeFramePreferStrategy;
import com.tencent.jasmine.camera.size.SizeStore;
import com.tencent.jasmine.camera.size.VideoResolutionPreferStrategy;
import com.tencent.jasmine.camera.size.basic.AspectRatio;
import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public class Camera1 extends AbsCamera {
    public static final String TAG = "Camera1";
    /**
     * Passed to setJpegQuality, whose range is 1 to 100, so photos from takePicture use the top
     * quality.
     */
    private static final int JPEG_QUALITY = 100;
    private static final int MAX_PREVIEW_WIDTH = 1921;
    /**
     * Sentinel for "no camera chosen yet"; onPreviewConfigurationChanged does nothing while
     * mCameraId still holds it.
     */
    private static final int INVALID_CAMERA_ID = -100;
    /**
     * Null whenever the camera is closed; doCloseCamera always resets it, even when release
     * throws.
     */
    protected Camera cameraInternal;
    private int mCameraId = INVALID_CAMERA_ID;
    /**
     * Built from the first Parameters seen and then reused by every later setUpCamera call,
     * including after a close and reopen, because doCloseCamera does not clear it.
     */
    private SizeStore sizeStore;
    /**
     * The single NV21 buffer handed to the camera for preview callbacks; it is sized in
     * enablePreviewPhoto and re-queued after each frame.
     */
    private byte[] previewCallbackBuffer;
    /**
     * True when the current size choice takes photos from preview frames instead of takePicture;
     * set only by enablePreviewPhoto and disablePreviewPhoto.
     */
    private boolean usePreviewTakePic = false;
    /**
     * Volatile because doTakePicture sets it on the calling thread while onPreviewFrame reads and
     * clears it on the camera's callback thread.
     */
    private volatile boolean takePreviewNow = false;

    /**
     * Registered on the camera in setUpCamera; hands the raw driver error code to onCameraError
     * without interpreting it.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            logger.error("CameraError, code=" + error);
            logger.debug("对于这种错误，重置一下相机试试，不行的话用户只能重启手机了。。");
            onCameraError(error);
        }
    };

    public Camera1(CameraOptions options) {
        super(options);
    }

    @Override
    protected void doTakePicture() {
        // In preview mode the request only raises a flag; the next frame delivered to
        // defaultPreviewCallback becomes the picture, so no call reaches the driver here.
        if (usePreviewTakePic) {
            takePreviewNow = true;
        } else {
            try {
                // Only the JPEG callback is passed; the shutter and raw callbacks are null, so the
                // result arrives once as compressed bytes.
                cameraInternal.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Camera1.super.onPictureTaken(data);
                    }
                });
            } catch (Exception e) {
                logger.error("拍照失败", e);
                // A failure to take the picture is treated as a possible permission problem: a
                // grant retries the whole method, a denial or an error moves the camera back to
                // CREATED with error 999.
                requestPermissions().subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // A null result is handled as permission already held, so retrying would
                        // not help and the failure is reported as a picture error instead.
                        if (aBoolean == null) {
                            logger.debug("本来就有权限，这下傻了吧。");
                            onPictureTakenError();
                        } else if (aBoolean) {
                            logger.debug("请求权限成功，运行指定任务。");
                            doTakePicture();
                        } else {
                            logger.debug("请求权限失败，关闭相机。");
                            moveToState(CameraState.CREATED.info("没有权限"));
                            onCameraError(999);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.debug("请求权限失败，关闭相机。");
                        moveToState(CameraState.CREATED.info("没有权限"));
                        onCameraError(999);
                    }
                });

            }

        }
    }

    /**
     * Starts false, so a doSetFocusMode call with the already current mode is skipped until a
     * focus run has happened.
     */
    boolean haveAutoFocus = false;

    @Override
    protected void doFocusOnRect(final List<FocusingRect> focusingRects) {
        try {
            Camera.Parameters params = cameraInternal.getParameters();
            final String currentFocusMode = params.getFocusMode();
            // Each FocusingRect converts itself with the current previewDirection, so the rects
            // must be in the coordinates toArea expects for that rotation.
            ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>(focusingRects.size());
            for (FocusingRect rect : focusingRects) {
                areas.add(rect.toArea(previewDirection));
            }

            // Area focus runs in auto mode; the previous mode is kept in currentFocusMode and
            // restored in the callback once focusing ends.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setFocusAreas(areas);
            // Any focus run still in progress is cancelled before the new mode and areas are
            // applied, so the autoFocus call below starts from a fresh run.
            cameraInternal.cancelAutoFocus();
            cameraInternal.setParameters(params);
            cameraInternal.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    logger.debug("onAutoFocus() called with: success = [" + success + "]");
                    // Parameters are read again inside the callback instead of reusing the outer
                    // object, so zoom or flash changes made during focusing are kept when the mode
                    // is restored.
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(currentFocusMode);
                    cameraInternal.cancelAutoFocus();
                    camera.setParameters(params);
                    onAutoFocusFinished(success);
                }
            });
            haveAutoFocus = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere above, including a null camera, is reported as an unsuccessful
            // focus so callers waiting on onAutoFocusFinished are not left hanging.
            onAutoFocusFinished(false);
            logger.error("区域对焦失败", e);
        }
    }

    @Override
    protected void doResetCamera() {
        // Close runs first so the driver is released before it is opened again; doOpenCamera then
        // schedules its own retries if the reopen fails.
        doCloseCamera();
        doOpenCamera();
    }

    @Override
    protected void doPrepareRecordVideo(VideoOptions videoOptions) {
        logger.debug("doPrepareRecordVideo, {}", videoOptions);
        try {
            // One recorder is kept between recordings and reset for reuse; doStopRecordVideo and
            // doCloseCamera set it to null, which makes the next prepare build a fresh one.
            if (simpleRecorder == null) {
                simpleRecorder = new SimpleRecorder();
            } else {
                simpleRecorder.reset();
            }
            // Frame rate and video size come from recordingFps and mVideoSize, which setUpCamera
            // fills, so this only yields a valid setup after the camera has been configured.
            simpleRecorder.videoSource(MediaRecorder.VideoSource.CAMERA)
                    .camera(cameraInternal)
                    .path(videoOptions.getVideoPath())
                    .orientationHint(previewDirection)
                    .audioEnabled(videoOptions.isEnableAudio())
                    .frameRate(recordingFps)
                    .maxVideoDuration(videoOptions.getMaxVideoDuration(), new SimpleRecorder.OnMaxDurationReached() {
                        @Override
                        public void onMaxDurationReached(String videoPath) {
                            autoStopRecord();
                        }
                    })
                    .videoHeight(mVideoSize.getHeight())
                    .videoWidth(mVideoSize.getWidth())
                    .prepare();
            logger.debug("simpleRecorder.prepare()");
            onVideoRecordPrepared();
        } catch (IOException e) {
            onVideoRecordError();
            e.printStackTrace();
        }
    }

    @Override
    protected void doStartRecordVideo() {
        logger.debug("doStartRecordVideo() called with: ");
        try {
            logger.debug("simpleRecorder.start()");
            // Expects doPrepareRecordVideo to have succeeded first; a null recorder or a failed
            // start both end in onVideoRecordError.
            simpleRecorder.start();
            onVideoRecording();
        } catch (Exception exception) {
            exception.printStackTrace();
            onVideoRecordError();
        }

    }

    @Override
    protected void doStopRecordVideo(boolean isAuto) {
        try {
            if (simpleRecorder != null) {
                logger.warn("doStopRecordVideo() ----"
                        + " cameraInternal.lock()"
                        + "  Video saved: "
                        + simpleRecorder.getPath());
                // Stop must come before release, and the path is read after release but before the
                // field is cleared, so onVideoRecorded still gets it.
                simpleRecorder.stop();
                simpleRecorder.release();

                onVideoRecorded(isAuto, simpleRecorder.getPath());
                simpleRecorder = null;
                // Relocks the camera for this process after the recorder has finished with it, so
                // preview and parameter calls work again.
                cameraInternal.lock();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            logger.debug("media recorder error:", e);
            onStopVideoRecordingError();
        }
    }

    @Override
    protected void doOpenCamera() {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            // The loop does not break, so when several cameras share the wanted facing the one
            // with the highest index wins; when none matches, mCameraId keeps its previous value,
            // starting with INVALID_CAMERA_ID.
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == (cameraType == CameraOptions.CAMERA_TYPE_FRONT ?
                        Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    mCameraId = camIdx;
                }
            }
            cameraInternal = Camera.open(mCameraId);
            // The order matters: setUpCamera needs the open camera, initMaxZoom reads the zoom
            // table from it, and onCameraOpen is only signalled once both have run.
            setUpCamera();
            initMaxZoom();
            onCameraOpen();
        } catch (Exception exception) {
            doCloseCamera();
            // crashCount grows with each failure; once it passes MaxCrashNumber the method stops
            // rescheduling itself, reports error 999 and moves to DESTROYED.
            crashCount++;
            if (crashCount > MaxCrashNumber) {
                logger.error("打开相机失败，3s 内连续 crash 超过 3次 放弃重试", exception);
                onCameraError(999);
                moveToState(CameraState.DESTROYED.info("没有权限"));
                return;
            }
            logger.error("打开相机失败，" + RETRY_DELAY + "ms 后重试。", exception);
            // The retry is posted to the UI task queue after RETRY_DELAY milliseconds instead of
            // looping here, so each attempt runs as a separate task.
            doUiTask(RETRY_DELAY, new Runnable() {
                @Override
                public void run() {
                    doOpenCamera();
                }
            });
        }
    }

    @Override
    protected void onPreviewConfigurationChanged() {
        if (mTextureView == null || mPreviewSize == null || activity == null) {
            return;
        }
        if (mCameraId == INVALID_CAMERA_ID) {
            return;
        }
        // The view size is read before the aspect ratio is changed below, so the transform is
        // computed from the current layout.
        final int width = mTextureView.getWidth();
        final int height = mTextureView.getHeight();
        // When updateRotation returns true, the whole setup is redone on the camera task, which
        // also recomputes the view ratio through initSizes; the transform code below runs only
        // when it returns false.
        if (updateRotation(mCameraId)) {
            doCameraTask(new Runnable() {

                @Override
                public void run() {
                    setUpCamera();
                }
            });
        } else {
            // 只有 reset 策略下才重新调整 textureView 的比例和变换
            if (cameraSizeStrategy != CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY) {
                return;
            }

            if (isLandscape()) {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }

            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, width, height);
            float  centerX  = viewRect.centerX();
            float  centerY  = viewRect.centerY();
            float scale;

            // At 90 or 270 degrees the buffer is rotated relative to the view, so the preview's
            // width and height are swapped before fitting.
            if (previewDirection == 90 || previewDirection == 270) {
                RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                // The view rect is first mapped onto a buffer-sized rect centred in it, then
                // scaled up by the larger of the two ratios so the image covers the view and the
                // overflow is cropped at the centre.
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scaleH = (float) height / (float) mPreviewSize.getWidth();
                float scaleW = (float) width / (float) mPreviewSize.getHeight();
                // Example: view 1080x2160, preview 1920x1080, rotation 90. The buffer rect becomes
                // 1080x1920, so FILL scales y by 1920/2160; scaleH is 2160/1920 = 1.125 and scaleW
                // is 1, so both axes are scaled by 1.125, giving y exactly 1.0 and x 1.125, which
                // crops the sides.
                scale = Math.max(scaleH, scaleW);
                matrix.postScale(scale, scale, centerX, centerY);
            } else {
                RectF bufferRect = new RectF(0, 0, mPreviewSize.getWidth(), mPreviewSize.getHeight());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scaleH = (float) height / (float) mPreviewSize.getHeight();
                float scaleW = (float) width / (float) mPreviewSize.getWidth();
                scale = Math.max(scaleH, scaleW);
                matrix.postScale(scale, scale, centerX, centerY);
            }


            mTextureView.setTransform(matrix);
        }
    }

    @Override
    protected void doStartPreview() {
        try {
            // The default buffer size is set to the chosen preview size so the surface matches the
            // frames the camera delivers.
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            }
            cameraInternal.startPreview();
            onPreviewStarted();
        } catch (Exception exception) {
            logger.error("启动预览失败", exception);
            requestPermissions().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {

                    if (aBoolean == null) {
                        logger.debug("本来就有权限，这下傻了吧。");
                        onCameraError(996);
                    } else if (aBoolean) {
                        logger.debug("请求权限成功，运行指定任务。");
                        doStartPreview();
                    } else {
                        logger.debug("请求权限失败，关闭相机。");
                        moveToState(CameraState.CREATED.info("没有权限"));
                        onCameraError(999);
                    }

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    logger.debug("请求权限失败，关闭相机。");
                    moveToState(CameraState.CREATED.info("没有权限"));
                    onCameraError(999);
                }
            });
        }

    }

    private void setUpCamera() {
        try {
            // Returns quietly when no camera is open, which lets the rotation-change task in
            // onPreviewConfigurationChanged run after a close.
            if (cameraInternal == null) {
                return;
            }
            cameraInternal.setErrorCallback(errorCallback);

            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            // Binds the preview to whatever SurfaceTexture the view holds now; an IOException from
            // this call is the only exception the catch at the end handles.
            cameraInternal.setPreviewTexture(surfaceTexture);

            Camera.Parameters params = cameraInternal.getParameters();
            updateRotation(mCameraId);
            cameraInternal.setDisplayOrientation(previewDirection);

            // Runs before the size strategy so that recordingFps is set by the time video
            // recording is prepared.
            initVideoRecordRate(params);
            if (sizeStore == null) {
                sizeStore = new SizeStore(params);
            }
            // A new manager is made for each setup, but it shares the cached sizeStore, so size
            // lists are read from the driver only once.
            CameraSizeManager manager = new CameraSizeManager(sizeStore);


            // 取景框宽高比小于 4：3 时，使用 reset 策略
            if (getTextureViewRatio().toFloat() < AspectRatio.of(4, 3).toFloat()) {
                cameraSizeStrategy = CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY;
            }
            switch (cameraSizeStrategy) {
                case CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY: {
                    manager.setStrategy(new LegacyStrategy());
                    // The legacy strategy is handed the suggested photo size in both the photo and
                    // the video slot.
                    initSizes(manager.getSizes(suggestedPhotoSize, suggestedPhotoSize),
                            params);
                    break;
                }
                case CameraOptions.CAMERA_SIZE_STRATEGY_PICTURE_RESOLUTION_FIRST: {

                    manager.setStrategy(new PhotoSizeFramePreferStrategy());
                    ExpectSizes sizes = manager.getSizes(suggestedPhotoSize, suggestedVideoSize);
                    // A null result means the strategy found no fitting combination; the strategy
                    // field is then set to LEGACY for good, which also turns on the transform code
                    // in onPreviewConfigurationChanged.
                    if (sizes == null) {
                        cameraSizeStrategy = CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY;
                        manager.setStrategy(new LegacyStrategy());
                        initSizes(manager.getSizes(suggestedPhotoSize, suggestedPhotoSize),
                                params);
                    } else {
                        logger.debug("get previewSize is: " + sizes.previewSize.width
                                + " : " + sizes.previewSize.height);
                        logger.debug("get photoSize is: " + sizes.photoSize.width
                                + " : " + sizes.photoSize.height);
                        initSizes(sizes, params);
                        // The chosen sizes decide whether photos come from preview frames;
                        // enabling allocates the callback buffer from mPreviewSize, so this has to
                        // follow initSizes.
                        if (sizes.isUsePreviewPhoto) {
                            enablePreviewPhoto(cameraInternal);
                        } else {
                            disablePreviewPhoto(cameraInternal);
                        }
                    }
                    break;
                }
                case CameraOptions.CAMERA_SIZE_STRATEGY_VIDEO_RESOLUTION_FIRST: {
                    manager.setStrategy(new VideoResolutionPreferStrategy());
                    initSizes(manager.getSizes(suggestedPhotoSize, suggestedVideoSize),
                            params);
                    break;
                }
                case CameraOptions.CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FIRST: {
                    manager.setStrategy(new PhotoRatioPreferStrategy());
                    ExpectSizes sizes = manager.getSizes(suggestedPhotoSize, suggestedVideoSize);
                    if (sizes == null) {
                        cameraSizeStrategy = CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY;
                        manager.setStrategy(new LegacyStrategy());
                        initSizes(manager.getSizes(suggestedPhotoSize, suggestedPhotoSize),
                                params);
                    } else {
                        initSizes(sizes, params);
                        if (sizes.isUsePreviewPhoto) {
                            enablePreviewPhoto(cameraInternal);
                        } else {
                            disablePreviewPhoto(cameraInternal);
                        }
                    }
                    break;
                }
                case CameraOptions.CAMERA_SIZE_STRATEGY_PICTURE_RATIO_FRAME_FIRST: {
                    manager.setStrategy(new PhotoRatioFramePreferStrategy());
                    ExpectSizes sizes = manager.getSizes(suggestedPhotoSize, suggestedVideoSize);
                    if (sizes == null) {
                        cameraSizeStrategy = CameraOptions.CAMERA_SIZE_STRATEGY_LEGACY;
                        manager.setStrategy(new LegacyStrategy());
                        initSizes(manager.getSizes(suggestedPhotoSize, suggestedPhotoSize),
                                params);
                    } else {
                        initSizes(sizes, params);
                        if (sizes.isUsePreviewPhoto) {
                            enablePreviewPhoto(cameraInternal);
                        } else {
                            disablePreviewPhoto(cameraInternal);
                        }
                    }
                    break;
                }
            }

            // Everything set on params from here on, and the sizes set by initSizes, only reach
            // the driver at the single setParameters call below.
            params.setRecordingHint(true);
            cameraInternal.cancelAutoFocus();
            // The configured focus mode is used if the driver lists it, otherwise auto if listed;
            // if neither is supported the driver's current mode is left in place.
            if (params.getSupportedFocusModes().contains(Camera1Utils.focusModeToString(focusMode))) {
                params.setFocusMode(Camera1Utils.focusModeToString(focusMode));
            } else if (params.getSupportedFocusModes().contains(Camera1Utils.focusModeToString(CameraOptions.CAMERA_FOCUS_MODE_AUTO))) {
                params.setFocusMode(Camera1Utils.focusModeToString(CameraOptions.CAMERA_FOCUS_MODE_AUTO));
            }

            params.setPictureFormat(ImageFormat.JPEG);
            setSceneMode(params);
            setFlashMode(params);
            params.setJpegQuality(JPEG_QUALITY);
            cameraInternal.cancelAutoFocus();
            cameraInternal.setParameters(params);
            onCameraSetUp();

        } catch (IOException e) {
            logger.warn("设置相机参数失败", e);
        }
    }

    @Override
    protected void doCloseCamera() {
        logger.debug("doCloseCamera()");
        try {
            if (simpleRecorder != null) {
                // The recorder is released before the camera so it no longer holds the camera when
                // it is released.
                simpleRecorder.release();
                simpleRecorder = null;
            }
            if (cameraInternal != null) {
                stopCheck();
                cameraInternal.stopPreview();
                // The preview callback is cleared before release so defaultPreviewCallback cannot
                // run against a released camera.
                cameraInternal.setPreviewCallback(null);
                cameraInternal.release();
                cameraInternal = null;

            }
        } catch (Exception e) {
            logger.error("相机关闭失败", e);
        } finally {
            cameraInternal = null;
        }
        // These run whether or not closing threw, so the buffer is always dropped and
        // onCameraClosed always fires.
        clearPreviewBuffer();
        onCameraClosed();
    }

    private void initVideoRecordRate(Camera.Parameters params) {
        // Picks the highest supported preview rate above both 10 and the current recordingFps.
        // Example: rates 15, 24, 30 with recordingFps at 20 give 24 and then 30; if every rate is
        // 10 or less, recordingFps keeps its value.
        List<Integer> frameRates = params.getSupportedPreviewFrameRates();
        if (frameRates.size() > 0) {
            for (Integer integer : frameRates) {
                if ((integer > recordingFps) && (integer > 10)) {
                    recordingFps = integer;
                }
            }
            logger.info("设置视频的帧率 camera video frameRate: " + recordingFps);
        }
    }

    /**
     * Preview sizes are given with width as the long side in sensor orientation, so in portrait
     * width and height are swapped before setting the view's ratio.
     */
    private void setTextureViewRatio(final Size previewSize) {
        if (isLandscape()) {
            mTextureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    /**
     * Orients the ratio the same way as setTextureViewRatio, so it can be compared with 4:3 in
     * setUpCamera.
     */
    private AspectRatio getTextureViewRatio() {
        if (isLandscape()) {
            return AspectRatio.of(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            return AspectRatio.of(mTextureView.getHeight(), mTextureView.getWidth());
        }
    }


    /**
     * 设置 textureView 当前的大小 已经 相机参数 ，这两个东西是有关联的，所以一起设置
     */
    private void initSizes(ExpectSizes sizes, Camera.Parameters params) {
        mVideoSize = sizes.videoSize;
        mPreviewSize = sizes.previewSize;
        // NV21 is set because previewToJpeg and the buffer size in enablePreviewPhoto both assume
        // that layout.
        params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPictureSize(sizes.photoSize.width, sizes.photoSize.height);
        // 根据 previewSize 设置展示
        doUiTask(new Runnable() {
            @Override
            public void run() {
                setTextureViewRatio(mPreviewSize);
            }
        });
    }

    private boolean setSceneMode(Camera.Parameters params) {
        try {
            // 是否支持设置
            final List<String> scenes = params.getSupportedSceneModes();
            // A null list means the driver does not support scene modes; the method then returns
            // false and params stay unchanged.
            if (scenes == null) {
                logger.warn("No SceneMode supported.");
                return false;
            }
            for (int i = 0; i < scenes.size(); i++) {
                // Matches by substring, so any supported name containing the auto token switches
                // the mode to auto, and the first match ends the search.
                if (scenes.get(i).contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                    params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    logger.debug("setSceneMode  SCENE_MODE_AUTO");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.warn("设置场景模式失败, {}", e.getMessage());
        }
        return false;
    }

    private boolean setFlashMode(Camera.Parameters params) {
        try {
            // A null list ends up in the catch, which logs the failure and returns false with
            // params left unchanged.
            List<String> flashModes = params.getSupportedFlashModes();
            for (int i = 0; i < flashModes.size(); i++) {
                if (flashModes.get(i).contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    logger.debug("setFlashMode FLASH_MODE_OFF");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("设置闪光灯模式失败", e);
        }
        return false;
    }

    @Override
    protected void doAutoFocus() {
        final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(final boolean success,
                                    Camera camera) {
                logger.debug("onAutoFocus()");
                // The driver callback is moved onto the camera task before onAutoFocusFinished is
                // reported.
                doCameraTask(new Runnable() {
                    @Override
                    public void run() {
                        onAutoFocusFinished(success);
                    }
                });
            }
        };
        try {
            Camera.Parameters params = cameraInternal.getParameters();
            // Reapplies the configured focus mode before starting, because doFocusOnRect may have
            // left the driver in another mode.
            params.setFocusMode(Camera1Utils.focusModeToString(focusMode));
            cameraInternal.cancelAutoFocus();
            cameraInternal.setParameters(params);
            cameraInternal.autoFocus(autoFocusCallback);
            // Marks that a focus run happened, so the next doSetFocusMode with the same mode is
            // applied again instead of skipped.
            haveAutoFocus = true;
        } catch (Exception e) {
            logger.error("Failed to request auto focus ", e);
            onAutoFocusFinished(false);
        }
    }

    @Override
    protected void doSetFocusMode(int apiFocusMode) {
        try {
            if (isCameraNotAvailable()) {
                return;
            }
            // An unchanged mode is skipped only if no focus run happened since it was set.
            // autoFocus and doFocusOnRect set haveAutoFocus, and doFocusOnRect switches to auto,
            // so after them the same mode is applied again.
            if (focusMode == apiFocusMode && !haveAutoFocus) {
                return;
            }
            // The support check compares against the int list from getSupportedFocusModes, which
            // drops driver modes that have no int mapping.
            if (!getSupportedFocusModes().contains(apiFocusMode)) {
                return;
            }
            haveAutoFocus = false;
            focusMode = apiFocusMode;
            Camera.Parameters params = cameraInternal.getParameters();
            // This local String shadows the int field focusMode, which was already updated two
            // lines above.
            String focusMode = Camera1Utils.focusModeToString(apiFocusMode);
            params.setFocusMode(focusMode);
            cameraInternal.cancelAutoFocus();
            // Any focus run in progress is reported as failed before the new mode is applied, so
            // listeners waiting for a focus result are released.
            if (isCameraFocusing()) {
                onAutoFocusFinished(false);
                logger.warn("focusing when focus mode changed, report focus finished.");
            }
            cameraInternal.setParameters(params);
            logger.debug("set focus mode:  " + focusMode);
        } catch (Exception e) {
            logger.error("Failed to set focus mode: " + apiFocusMode, e);
        }
    }

    @Override
    public int getFocusMode() {
        try {
            return Camera1Utils.focusModeToInt(cameraInternal.getParameters().getFocusMode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CameraOptions.CAMERA_FOCUS_MODE_AUTO;
    }

    @Override
    public List<Integer> getSupportedFocusModes() {
        try {
            if (isCameraAvailable()) {
                List<String> supportedFocusModes = cameraInternal.getParameters().getSupportedFocusModes();
                ArrayList<Integer> result = new ArrayList<Integer>(supportedFocusModes.size());
                for (String modeStr : supportedFocusModes) {
                    int api = Camera1Utils.focusModeToInt(modeStr);
                    // Driver modes that map to a negative value have no int equivalent here and
                    // are left out.
                    if (api >= 0) {
                        result.add(api);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            logger.error("Failed to get supported focus modes. ", e);
        }
        return Collections.emptyList();
    }

    /**
     * The exposure modes here are the driver's flash modes: each supported flash string is mapped
     * to an int, and strings mapping to -1 are dropped.
     */
    @Override
    public List<Integer> getSupportedExposureModes() {
        if (isCameraAvailable()) {
            try {
                List<String> supportedFlashModes = cameraInternal.getParameters().getSupportedFlashModes();
                if (supportedFlashModes == null) {
                    return Collections.emptyList();
                }
                ArrayList<Integer> result = new ArrayList<Integer>(supportedFlashModes.size());
                for (String flashMode : supportedFlashModes) {
                    int api = Camera1Utils.flashModeToInt(flashMode);
                    if (api != -1) {
                        result.add(api);
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected void doSetExposureMode(int index) {
        try {
            if (isCameraNotAvailable()) {
                return;
            }
            // The field is compared first, so a repeated index returns without reading parameters.
            if (exposureMode == index) {
                logger.debug("same FlashMode :  " + exposureMode);
                return;
            }
            if (!getSupportedExposureModes().contains(index)) {
                return;
            }
            // The field is updated before the driver check below, so when the driver is already in
            // that flash mode the method returns with exposureMode changed but without calling
            // setParameters.
            exposureMode = index;
            Camera.Parameters params = cameraInternal.getParameters();
            String flashMode = Camera1Utils.flashModeToString(index);
            if (params.getFlashMode() != null) {
                logger.debug("current FlashMode:  " + params.getFlashMode());
                if (params.getFlashMode().equalsIgnoreCase(flashMode)) {
                    logger.debug("FlashMode is same return...");
                    return;
                }
            }
            logger.debug("set flash mode:  " + index + ", " + flashMode);
            params.setFlashMode(flashMode);
            cameraInternal.cancelAutoFocus();
            cameraInternal.setParameters(params);
        } catch (Exception e) {
            logger.error("Failed to set flash mode: " + index, e);
        }
    }


    private int maxZoom = 0;
    private float maxScale = 1f;
    /**
     * Zoom ratios from the driver, multiplied by 100 and indexed by zoom step, so entry 0 is
     * normally 100 for 1x; empty until initMaxZoom runs.
     */
    private List<Integer> availableScales = Collections.emptyList();

    private void initMaxZoom() {
        try {
            Camera.Parameters params = cameraInternal.getParameters();
            availableScales = params.getZoomRatios();
            maxZoom = params.getMaxZoom();
            // The top scale is the ratio at the highest zoom step, for example 400 at step maxZoom
            // gives 4.0.
            maxScale = toScale(maxZoom);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void doSetZoom(int zoom) {
        if (isCameraAvailable()) {
            try {
                Camera.Parameters params = cameraInternal.getParameters();
                // The step is clamped to 0..maxZoom, and the reported values are read back from
                // params, so callers see the clamped step.
                params.setZoom(formatZoom(zoom));
                logger.debug("set zoom: " + params.getZoom());
                cameraInternal.cancelAutoFocus();
                cameraInternal.setParameters(params);
                onZoomChanged(params.getZoom());
                onScaleChanged(toScale(params.getZoom()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getZoom() {
        if (isCameraAvailable()) {
            try {
                return cameraInternal.getParameters().getZoom();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void doZoomBy(int dz) {
        if (isCameraAvailable()) {
            try {
                Camera.Parameters params = cameraInternal.getParameters();
                // Relative change from the current step. Example: step 10 with dz -15 gives -5,
                // clamped to 0.
                int zoom = params.getZoom() + dz;
                params.setZoom(formatZoom(zoom));
                cameraInternal.cancelAutoFocus();
                cameraInternal.setParameters(params);
                onZoomChanged(params.getZoom());
                onScaleChanged(toScale(params.getZoom()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public void doSetScale(float scale) {
        if (isCameraAvailable()) {
            try {
                int closestIndex = 0;
                Camera.Parameters params = cameraInternal.getParameters();
                logger.debug("AvailableScales: {}", availableScales);
                // availableScales 是递增的。
                int scaleT100 = (int) (100 * scale);
                for (int i = 0; i < availableScales.size(); i++) {
                    // Stops at the first ratio above the target and keeps whichever of it and the
                    // previous entry is closer. Example: table 100, 150, 200, 300 with target 160:
                    // at 200, diffLow 10 is not above diffHigh 40, so step 1 (150) is kept; a
                    // target of 400 never breaks and gets the last step.
                    if (availableScales.get(i) > scaleT100) {
                        int diffLow = scaleT100 - availableScales.get(closestIndex);
                        int diffHigh = availableScales.get(i) - scaleT100;

                        // Ties go to the lower ratio, because the higher one is taken only when it
                        // is strictly closer.
                        if (diffLow > diffHigh) {
                            closestIndex = i;
                        }
                        break;
                    }
                    closestIndex = i;
                }
                params.setZoom(closestIndex);
                cameraInternal.cancelAutoFocus();
                cameraInternal.setParameters(params);
                onZoomChanged(closestIndex);
                onScaleChanged(toScale(closestIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public float getMaxScale() {
        return maxScale;
    }

    @Override
    public float getScale() {
        return toScale(getZoom());
    }

    @Override
    public void openFlashManual() {
        if (cameraInternal != null) {
            Camera.Parameters parameters = cameraInternal.getParameters();
            if (parameters != null) {
                // Torch is set straight on the driver without going through exposureMode, so that
                // field does not change here.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cameraInternal.setParameters(parameters);
            }
        }
    }

    @Override
    public void closeFlashManual() {
        if (cameraInternal != null) {
            Camera.Parameters parameters = cameraInternal.getParameters();
            if (parameters != null) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cameraInternal.setParameters(parameters);
            }
        }
    }

    private float toScale(int zoom) {
        // Converts a zoom step to a factor by reading its ratio from the table filled by
        // initMaxZoom. Example: an entry of 250 gives 2.5.
        return availableScales.get(zoom) / 100f;
    }

    private int formatZoom(int zoom) {
        // Clamps into 0..maxZoom. Example: with maxZoom 30, 35 becomes 30 and -2 becomes 0.
        return Math.min(Math.max(0, zoom), maxZoom);
    }

    @Override
    public String description() {
        // Example result: "API_1 true_preview" when the camera is available and photos come from
        // preview frames.
        return "API_1 " + isCameraAvailable() + (usePreviewTakePic ? "_preview" : "_original");
    }

    @Override
    public String toString() {
        try {
            if (isCameraAvailable()) {
                Camera.Parameters params = cameraInternal.getParameters();
                return "API_1 show=[" + isCameraAvailable() + "] focus=[" + params.getFocusMode() +
                        "] scene=[" + params.getSceneMode() + "]";
            } else {
                return description();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return description();
    }


    private void enablePreviewPhoto(Camera camera) {
        // The buffer is only allocated and queued once; later calls just reinstall the callback
        // and keep the existing buffer.
        if (previewCallbackBuffer == null) {
            // NV21 holds a full-size Y plane plus a half-size interleaved chroma plane, so one
            // frame needs width*height*3/2 bytes. Example: 1280x720 needs 1,382,400 bytes.
            previewCallbackBuffer = new byte[mPreviewSize.width * mPreviewSize.height * 3 / 2];
            camera.addCallbackBuffer(previewCallbackBuffer);
        }
        camera.setPreviewCallbackWithBuffer(defaultPreviewCallback);
        usePreviewTakePic = true;
    }

    private void disablePreviewPhoto(Camera camera) {
        usePreviewTakePic = false;
        // The callback is removed before the buffer reference is dropped, so no new frame is
        // delivered into a buffer that is being discarded.
        camera.setPreviewCallbackWithBuffer(null);
        clearPreviewBuffer();
    }

    private void clearPreviewBuffer() {
        if (previewCallbackBuffer != null) {
            previewCallbackBuffer = null;
        }
    }

    private Camera.PreviewCallback defaultPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The flag is cleared before converting, so one takePicture request yields exactly one
            // frame even if later frames arrive during compression.
            if (takePreviewNow) {
                takePreviewNow = false;
                Camera1.super.onPictureTaken(previewToJpeg(data));
            }
            previewCallbackBuffer = data;
            // With setPreviewCallbackWithBuffer, each frame uses up the queued buffer, and no
            // further frames are delivered until it is queued again, so the buffer goes back after
            // every frame.
            cameraInternal.addCallbackBuffer(previewCallbackBuffer);
        }
    };


    private byte[] previewToJpeg(byte[] data) {

        // The frame is read with the current mPreviewSize, which must match the size of the frame
        // that filled the buffer.
        YuvImage yuvImage = new YuvImage(data,
                ImageFormat.NV21, mPreviewSize.width, mPreviewSize.height,
                null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The crop covers the whole frame, so the JPEG has the preview resolution, compressed at
        // CameraConst.PICTURE_COMPRESSRATE quality.
        Rect cropRect = new Rect(0, 0, mPreviewSize.width, mPreviewSize.height);
        yuvImage.compressToJpeg(cropRect,
                CameraConst.PICTURE_COMPRESSRATE,
                output);
        return output.toByteArray();
    }
}
