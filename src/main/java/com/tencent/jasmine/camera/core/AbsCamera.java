/*
 * Runs a camera through a state machine that concrete camera back ends share. Public calls such as
 * focus, takePicture and recordVideo become tasks on a background camera handler, where
 * moveToState checks the current CameraState and invokes the abstract do* hooks a subclass
 * implements. The subclass reports completion through the protected on* callbacks, which move the
 * state again and pass events to listeners on the main thread through doUiTask. A ReentrantLock is
 * taken before most hardware hooks and released in completion callbacks such as onPreviewStarted,
 * onCameraClosed and onVideoRecording. Texture view surface events feed UI availability, pause and
 * resume into the same machine. A watchdog forces an ERROR reset when focus stalls, and an
 * ErrorCounter decides when repeated errors stop the retries.
 */
package com.tencent.jasmine.camera.core;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.jasmine.camera.api.AutoFitTextureView;
import com.tencent.jasmine.camera.api.CameraApi;
import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.api.FocusingRect;
import com.tencent.jasmine.camera.api.LocationProvider;
import com.tencent.jasmine.camera.api.VideoOptions;
import com.tencent.jasmine.camera.core.api1.Camera1;
import com.tencent.jasmine.camera.core.api1.Camera1Preview;
import com.tencent.jasmine.camera.core.api1.Camera1Utils;
import com.tencent.jasmine.camera.core.media.SimpleRecorder;
import com.tencent.jasmine.camera.core.processor.ImageData;
import com.tencent.jasmine.camera.core.processor.ImageProcessor;
import com.tencent.jasmine.camera.core.processor.ImageProcessorFactory;
import com.tencent.jasmine.camera.core.utils.CameraWorker;
import com.tencent.jasmine.camera.size.basic.Size;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public abstract class AbsCamera implements CameraApi {
    protected static final int RETRY_DELAY = 100;
    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Message codes for the focus watchdog handler. startCheck, stopCheck and updateCheck send
     * START, STOP and UPDATE, and CHECK_MESSAGE is the periodic tick the handler posts to itself.
     */
    private static final int CHECK_MESSAGE_START = 1;
    private static final int CHECK_MESSAGE_STOP = 2;
    private static final int CHECK_MESSAGE_UPDATE = 3;
    private static final int CHECK_MESSAGE = 4;
    /**
     * Holds a Surface.ROTATION_* constant read from the default display by updateRotation. It is
     * the key into the orientation tables and the input to the degree formula.
     */
    public int activityRotation = 0;
    protected Size ratio;//需要达到的宽高比
    protected Size suggestedPhotoSize;//建议的拍照输出大小
    protected Size suggestedVideoSize;//建议的视频录制大小
    private LocationProvider locationProvider;

    protected int cameraSizeStrategy;

    /**
     * Compared with CameraOptions.CAMERA_TYPE_BACK and CAMERA_TYPE_FRONT. It picks the orientation
     * table or formula, and for the front camera it turns the photo direction by 180 degrees in
     * imageData.
     */
    protected int cameraType;
    /**
     * 预览的朝向
     */
    protected int previewDirection;
    /**
     * 对焦模式
     */
    protected int focusMode;

    /**
     * 曝光模式
     */
    protected int exposureMode;

    /**
     * Chosen by ImageProcessorFactory from the picture rotate mode each time options are applied.
     * onPictureTaken uses it only when isSkipAutoProcessor is false.
     */
    private ImageProcessor imageProcessor;
    protected SimpleRecorder simpleRecorder = null;
    private OnPictureTakenListener onPictureTakenListener;
    private OnVideoRecordLifecycleListener onVideoRecordLifecycleListener;
    private OnFocusFinishedListener onFocusFinishedListener;

    /**
     * Maps display rotation to preview direction in degrees. DEFAULT_ORIENTATIONS serves the back
     * camera and INVERSE_ORIENTATIONS the front camera. Both are filled in the constructor.
     */
    private SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    private SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    /**
     * Read and written by moveToState on the camera thread. The order of the enum constants
     * matters, because checks such as ordinal() >= PREVIEWING treat later constants as further
     * into an open session.
     */
    private CameraState state = CameraState.DESTROYED;
    /**
     * Bound to the main looper. doUiTask tags every message with this instance as obj, so
     * release() can drop only this camera's pending UI tasks.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners be added or removed from any thread while the main thread
     * iterates them in the notify methods.
     */
    private final CopyOnWriteArrayList<OnCameraLifecycleListener> onCameraLifecycleListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnZoomChangedListener> onZoomChangedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnScaleChangedListener> onScaleChangedListeners = new CopyOnWriteArrayList<>();

    private boolean isSkipAutoProcessor = false;
    protected AutoFitTextureView mTextureView;
    /**
     * Set by the surface listener on the UI thread and read inside camera-thread tasks, so it is
     * volatile.
     */
    protected volatile boolean isUiAvailable = false;
    protected Activity activity;

    /**
     * Serializes camera operations. A thread that calls lock() waits while another thread holds
     * it, so a public call blocks until the camera thread releases the lock in a completion
     * callback such as onPreviewStarted or onCameraClosed.
     */
    private ReentrantLock cameraLock = new ReentrantLock();

    /**
     * Watchdog state, touched only on the focusCallbackTimeoutHandler thread.
     * shouldNotifyPreviewStarted is a one-shot flag: an open from TEXTURE_AVAILABLE or an error
     * reset sets it, and notifyCameraPreviewing clears it.
     */
    private boolean shouldCheck = false;
    private long lastOpTime = 0;
    private boolean shouldNotifyPreviewStarted = false;
    /**
     * Focus watchdog. A Handler built without a Looper binds to the looper of the thread that
     * constructs this object. START stamps the time and schedules a CHECK_MESSAGE every
     * CHECK_DELAY (1000 ms) while the check is active. UPDATE refreshes the stamp, and STOP
     * clears all pending messages.
     */
    private Handler focusCallbackTimeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case CHECK_MESSAGE_START:{
                    lastOpTime = System.currentTimeMillis();
                    shouldCheck = true;
                    focusCallbackTimeoutHandler.removeCallbacksAndMessages(null);
                    focusCallbackTimeoutHandler.sendEmptyMessageDelayed(CHECK_MESSAGE, CHECK_DELAY);
                    break;
                }
                case CHECK_MESSAGE_UPDATE:{
                    lastOpTime = System.currentTimeMillis();
                    break;
                }
                case CHECK_MESSAGE:{
                    // Forces an ERROR transition, which resets the camera and ends the check, once
                    // more than 5000 ms have passed since the last stamp; until then it checks
                    // again.
                    if(shouldCheck && System.currentTimeMillis() - lastOpTime > REST_CAMERA_AFTER_ANR_DELAY){
                        logger.warn("CHECK_MESSAGE: expired resetCamera");
                        shouldCheck = false;
                        doCameraTask(new Runnable() {
                            @Override
                            public void run() {
                                moveToState(CameraState.ERROR.info("CHECK_MESSAGE: expired resetCamera"));
                            }
                        });
                    } else if (shouldCheck) {
                        focusCallbackTimeoutHandler.sendEmptyMessageDelayed(CHECK_MESSAGE, CHECK_DELAY);
                    }
                    break;
                }
                case CHECK_MESSAGE_STOP:{
                    focusCallbackTimeoutHandler.removeCallbacksAndMessages(null);
                    shouldCheck = false;
                    break;
                }
            }
        }
    };
    /**
     * One tick per 1000 ms against a 5000 ms limit. The test is strictly greater than the limit,
     * so a stall with no state change triggers the reset at roughly the sixth tick, about 6 s
     * after the last stamp.
     */
    private static final int CHECK_DELAY = 1000;
    private static final long REST_CAMERA_AFTER_ANR_DELAY = 5000;

    /**
     * Called in the focus paths just before the focus hook. Sending a message, rather than setting
     * the fields here, keeps all watchdog fields on the handler's thread.
     */
    protected void startCheck(){
        logger.debug("check -- start");
        focusCallbackTimeoutHandler.sendEmptyMessage(CHECK_MESSAGE_START);
    }
    protected void stopCheck(){
        logger.debug("check -- stop");
        focusCallbackTimeoutHandler.sendEmptyMessage(CHECK_MESSAGE_STOP);
    }
    /**
     * Every successful moveToState calls this, so any state change counts as progress and pushes
     * the reset deadline back.
     */
    protected void updateCheck(){
        focusCallbackTimeoutHandler.sendEmptyMessage(CHECK_MESSAGE_UPDATE);
    }

    /**
     * With a limit of 10, the tenth report of the same error code inside the clearing window makes
     * onCameraError give up instead of resetting.
     */
    private ErrorCounter errorCounter = new ErrorCounter(10);
    /**
     * Stays zero-sized until a subclass sets it; imageData passes it to the image processor.
     */
    protected Size mPreviewSize = new Size(0, 0);
    protected Size mVideoSize = new Size(0, 0);
    protected int recordingFps = -1;

    /**
     * 后台线程，专门用来处理相机的操作，防止卡 UI 线程
     */
    protected Handler mBackgroundHandler;
    private CameraWorker cameraWorker;

    /**
     * Options are copied first. A CameraWorker is created only when the options supply no
     * background handler, and in that case onReleased releases it. Example from the back table:
     * display ROTATION_90 gives a preview direction of 0.
     */
    public AbsCamera(CameraOptions options) {
        initCameraOptions(options);
        mBackgroundHandler = options.getBackgroundHandler();
        if (mBackgroundHandler == null) {
            cameraWorker = new CameraWorker();
            mBackgroundHandler = CameraWorker.getHandler();
        }
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);

        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * A subclass calls this once the hardware is open. It takes no lock of its own; the unlock in
     * onPreviewStarted pairs with the lock() taken in moveToState before doOpenCamera.
     */
    protected final void onCameraOpen() {
        logger.debug("onCameraOpen");
        doStartPreview();
        notifyCameraOpen();
    }

    /**
     * Releases the lock taken before doCloseCamera. When the close came from a DESTROYED
     * transition, it then completes the release through onReleased.
     */
    protected final void onCameraClosed() {
        unlock();
        logger.debug("onCameraClosed");
        notifyCameraClosed();
        if (state == CameraState.DESTROYED) {
            onReleased();
        }
    }

    /**
     * Clearing mBackgroundHandler makes later doCameraTask calls from other threads do nothing.
     * The worker thread is released only when this instance created it.
     */
    protected final void onReleased() {
        notifyReleased();
        mBackgroundHandler = null;
        if (cameraWorker != null) {
            cameraWorker.release();
        }
    }

    /**
     * Layout work on the preview must run on the main thread, so the configuration hook is posted
     * there.
     */
    protected void onCameraSetUp() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                onPreviewConfigurationChanged();
            }
        });
    }

    protected abstract void onPreviewConfigurationChanged();

    protected void onZoomChanged(final int zoom) {
        notifyZoomChanged(zoom);
    }

    protected void onScaleChanged(final float scale) {
        notifyScaleChanged(scale);
    }

    /**
     * Moving from PREPARING_PREVIEW or ERROR to PREVIEWING may post onCameraRecovered and the
     * one-shot previewing notice. The unlock comes after the move so the next queued call cannot
     * begin earlier.
     */
    protected final void onPreviewStarted() {
        moveToState(CameraState.PREVIEWING.info("Preview 真正起来啦"));
        unlock();
    }

    /**
     * The PREVIEWING request becomes VIDEO_RECORDING when focus ran during a recording. The
     * listener is called on the caller's thread, not posted to the UI.
     */
    protected final void onAutoFocusFinished(boolean success) {
        moveToState(CameraState.PREVIEWING.info(success ? "对焦结束 success" : "对焦结束 fail"));
        stopCheck();
        if (onFocusFinishedListener != null) {
            onFocusFinishedListener.onFocusFinished(success);
        }
    }

    /**
     * Counts consecutive capture failures; a successful picture sets it back to 0. With
     * MaxCrashNumber at 3, the fourth failure in a row gives up.
     */
    protected int crashCount = 0;
    protected static int MaxCrashNumber = 3;

    /**
     * The move from CAPTURING to PREPARING_PREVIEW calls doStartPreview before the bytes reach the
     * listener, so preview restarts while the image is processed. The listener runs on the
     * caller's thread.
     */
    protected final void onPictureTaken(byte[] data) {
        logger.debug("拍照成功返回-- "+description());
        crashCount = 0;
        // 重启预览
        moveToState(CameraState.PREPARING_PREVIEW.info("拍照结束，恢复预览"));
        if (onPictureTakenListener != null) {
            //处理图片，转正，添加位置数据（选项要求跳过时原样交出）
            byte[] retData = isSkipAutoProcessor ? data : imageProcessor.processImage(imageData(data));
            onPictureTakenListener.onPictureTaken(retData);
        }
    }

    /**
     * Example: failures 1 to 3 only restart the preview. The fourth brings crashCount to 4, which
     * exceeds 3, so it reports error 999 and moves to DESTROYED. The listener is told in both
     * cases.
     */
    protected final void onPictureTakenError() {
        crashCount++;
        logger.debug("拍照失败 crashCount:"+crashCount);
        if (crashCount > MaxCrashNumber) {
            logger.error("打开相机失败，3s 内连续 crash 超过 3次 放弃重试");
            onCameraError(999);
            moveToState(CameraState.DESTROYED.info("没有权限"));
        } else {
            moveToState(CameraState.PREPARING_PREVIEW.info("拍照结束，恢复预览"));
        }
        if (onPictureTakenListener != null) {
            onPictureTakenListener.onPictureTakenError();
        }
    }

    /**
     * The recorder is started only if VIDEO_PREPARING can become VIDEO_RECORDING. If a stop moved
     * the state on in the meantime, the error path runs instead.
     */
    protected final void onVideoRecordPrepared() {
        notifyVideoRecordPrepared();
        if (moveToState(CameraState.VIDEO_RECORDING.info("正式开始录像..."))) {
            doStartRecordVideo();
        } else {
            onVideoRecordError();
        }
    }

    /**
     * Releases the second lock that the recordVideo task took before doPrepareRecordVideo.
     */
    protected final void onVideoRecording() {
        unlock();
        notifyVideoRecording();
    }

    protected final void onVideoRecorded(boolean isAutoStop, String videoPath) {
        notifyVideoRecorded(isAutoStop, videoPath);
    }

    /**
     * Moving to VIDEO_RECORDING_ERROR restarts the preview from VIDEO_RECORDING or
     * VIDEO_PREPARING. Listeners are told in every case.
     */
    protected final void onVideoRecordError() {
        logger.debug("录像失败");
        moveToState(CameraState.VIDEO_RECORDING_ERROR.info("录像出错，结束录制，恢复预览"));
        notifyVideoRecordError();
    }

    /**
     * Only notifies; the state is left as the stop transition set it.
     */
    protected final void onStopVideoRecordingError() {
        logger.debug("结束录像时失败");
        notifyVideoRecordError();
    }

    /**
     * Registers the surface listener and samples texture availability on the caller's thread. If
     * the texture is already available, the task walks CREATED, TEXTURE_AVAILABLE and
     * PREPARING_PREVIEW, which opens the camera; otherwise onSurfaceTextureAvailable does so
     * later.
     */
    @Override
    public final void init() {
        mTextureView.setAutoFitSurfaceTextureListener(mSurfaceTextureListener);
        isUiAvailable = mTextureView.isAvailable();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                moveToState(CameraState.CREATED.info("初始化"));
                if (isUiAvailable) {
                    moveToState(CameraState.TEXTURE_AVAILABLE.info("初始化 UI 可用"));
                    moveToState(CameraState.PREPARING_PREVIEW.info("初始化时 UI 可用，直接预览"));
                }
            }
        });
    }

    /**
     * Runs the same sequence as init. From an open state, the CREATED step closes the camera and
     * stops any recording first, so the two later steps reopen it.
     */
    @Override
    public void reset() {
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                moveToState(CameraState.CREATED.info("初始化"));
                if (isUiAvailable) {
                    moveToState(CameraState.TEXTURE_AVAILABLE.info("初始化 UI 可用"));
                    moveToState(CameraState.PREPARING_PREVIEW.info("初始化时 UI 可用，直接预览"));
                }
            }
        });
    }

    /**
     * The new options apply at once on the caller's thread. A reset happens only at PREVIEWING or
     * a later constant, which covers focusing, capturing and every video state; earlier states use
     * the new options at the next open.
     */
    @Override
    public void updateCameraOption(CameraOptions cameraOptions) {
        initCameraOptions(cameraOptions);
        if (state.ordinal() >= CameraState.PREVIEWING.ordinal()) {
            reset();
        }
    }

    /**
     * The surface listener is detached first so no new surface events arrive. Pending UI tasks
     * tagged with this instance are then dropped. From an open state DESTROYED closes the camera
     * and onCameraClosed finishes with onReleased; otherwise listeners are told right away.
     */
    @Override
    public final void release() {
        mTextureView.setAutoFitSurfaceTextureListener(null);
        uiHandler.removeCallbacksAndMessages(this);
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                moveToState(CameraState.DESTROYED.info("K.O."));
            }
        });
    }

    /**
     * The lock and unlock around the post make the caller wait while the camera thread is
     * mid-operation. FOCUSING is reached only from PREVIEWING, or from VIDEO_RECORDING as
     * VIDEO_RECORDING_FOCUSING. The watchdog starts before the hook so a lost focus callback still
     * ends in a reset.
     */
    @Override
    public final void focus() {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (moveToState(CameraState.FOCUSING.info("对焦"))) {
                    // Modes with no focus operation finish at once with false, which returns the
                    // state and tells the listener.
                    if (!canDoFocus()) {
                        logger.warn("Cannot call do focus in this mode: " + Camera1Utils.focusModeToString(focusMode));
                        onAutoFocusFinished(false);
                        return;
                    }
                    startCheck();
                    doAutoFocus();
                }
            }
        });
        unlock();
    }

    @Override
    public final void setFocusMode(final int mode) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                doSetFocusMode(mode);
            }
        });
        unlock();
    }

    @Override
    public final void setExposureMode(final int mode){
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                doSetExposureMode(mode);
            }
        });
        unlock();
    }



    /**
     * False for EDOF, infinity and fixed modes, judged from the focusMode field; true for every
     * other value.
     */
    private boolean canDoFocus() {
        switch (focusMode) {
            case CameraOptions.CAMERA_FOCUS_MODE_EDOF:
            case CameraOptions.CAMEAR_FOCUS_MODE_INFINITY:
            case CameraOptions.CAMERA_FOCUS_MODE_FIXED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Takes the same path as focus() but passes the touch rectangles to the subclass hook.
     */
    @Override
    public void focusOnRect(final List<FocusingRect> focusingRects) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (moveToState(CameraState.FOCUSING.info("区域对焦"))) {
                    if (!canDoFocus()) {
                        logger.warn("Cannot call do focus in this mode: " + Camera1Utils.focusModeToString(focusMode));
                        onAutoFocusFinished(false);
                        return;
                    }
                    startCheck();
                    doFocusOnRect(focusingRects);
                }
            }
        });
        unlock();
    }

    /**
     * CAPTURING is reachable only from PREVIEWING or FOCUSING. Otherwise the move fails with a
     * logged warning and no picture is taken. The result arrives later through onPictureTaken or
     * onPictureTakenError.
     */
    @Override
    public final void takePicture() {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (moveToState(CameraState.CAPTURING.info("照相"))) {
                    doTakePicture();
                }
            }
        });
        unlock();
    }

    /**
     * Computes the direction from the camera's mounting orientation. Returns true only when
     * previewDirection changed, so callers can reconfigure only then; returns false when there is
     * no activity.
     */
    protected boolean updateRotation(int cameraId) {
        if (activity == null) {
            return false;
        }
        activityRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int direction = getOrientationHint(cameraId);
        logger.debug("updateRotation: activityRotation {}, direction {}", activityRotation, direction);
        if (previewDirection != direction) {
            previewDirection = direction;
            return true;
        }
        return false;
    }

    /**
     * The table-based form. It gives -1 for a camera type that is neither back nor front.
     */
    protected boolean updateRotation() {
        if (activity == null) {
            return false;
        }
        activityRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int direction = getOrientationHint();
        logger.debug("updateRotation: activityRotation {}, direction {}", activityRotation, direction);
        if (previewDirection != direction) {
            previewDirection = direction;
            return true;
        }
        return false;
    }

    /**
     * VIDEO_PREPARING is reachable only from PREVIEWING or FOCUSING. The inner lock() on the
     * camera thread stays held until onVideoRecording releases it.
     */
    @Override
    public final void recordVideo(final VideoOptions videoOptions) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (moveToState(CameraState.VIDEO_PREPARING.info("录像开始准备..."))) {
                    lock();
                    doPrepareRecordVideo(videoOptions);
                }
            }
        });
        unlock();
    }

    /**
     * Only VIDEO_PREPARING, VIDEO_RECORDING and VIDEO_RECORDING_FOCUSING have an ordinal at or
     * past VIDEO_PREPARING. VIDEO_FINISHING stops the recorder when one is running, then restarts
     * the preview.
     */
    @Override
    public void stopRecord() {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (state.ordinal() >= CameraState.VIDEO_PREPARING.ordinal()) {
                    moveToState(CameraState.VIDEO_FINISHING.info("停止录像"));
                } else {
                    logger.warn("Stop record failed. Not recording: {}", state);
                }
            }
        });
        unlock();
    }

    /**
     * Same as stopRecord, except VIDEO_AUTO_FINISHING passes true to doStopRecordVideo so the
     * recorded callback can report an automatic stop.
     */
    protected void autoStopRecord() {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                if (state.ordinal() >= CameraState.VIDEO_PREPARING.ordinal()) {
                    moveToState(CameraState.VIDEO_AUTO_FINISHING.info("自动停止录像"));
                } else {
                    logger.warn("Auto stop record failed. Not recording: {}", state);
                }
            }
        });
        unlock();
    }

    @Override
    public int getPreviewDirection() {
        return previewDirection;
    }


    /**
     * Posted to the camera thread like the other hardware calls; the subclass applies the value
     * and reports through onZoomChanged.
     */
    @Override
    public final void setZoom(final int zoom) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                doSetZoom(zoom);
            }
        });
        unlock();
    }

    @Override
    public final void zoomBy(final int dz) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                doZoomBy(dz);
            }
        });
        unlock();
    }

    @Override
    public final void setScale(final float scale) {
        lock();
        doCameraTask(new Runnable() {
            @Override
            public void run() {
                doSetScale(scale);
            }
        });
        unlock();
    }

    /**
     * zoomIn and zoomOut are single steps of +1 and -1 through zoomBy.
     */
    @Override
    public final void zoomIn() {
        zoomBy(1);
    }

    @Override
    public final void zoomOut() {
        zoomBy(-1);
    }

    /**
     * A listener already in the list is ignored, so a second registration does not produce
     * duplicate callbacks.
     */
    @Override
    public final void addOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        if (onZoomChangedListeners.contains(onZoomChangedListener)) {
            return;
        }
        onZoomChangedListeners.add(onZoomChangedListener);
    }

    @Override
    public final void removeOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        onZoomChangedListeners.remove(onZoomChangedListener);
    }

    /**
     * Listeners always receive zoom and scale changes on the main thread, whichever thread
     * reported them.
     */
    private void notifyZoomChanged(final int zoom) {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnZoomChangedListener listener : onZoomChangedListeners) {
                    listener.onZoomChanged(zoom);
                }
            }
        });
    }

    @Override
    public final void addOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        if (onScaleChangedListeners.contains(onScaleChangedListener)) {
            return;
        }
        onScaleChangedListeners.add(onScaleChangedListener);
    }

    @Override
    public final void removeOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        onScaleChangedListeners.remove(onScaleChangedListener);
    }

    private void notifyScaleChanged(final float scale) {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnScaleChangedListener listener : onScaleChangedListeners) {
                    listener.onScaleChanged(scale);
                }
            }
        });
    }

    @Override
    public final void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener) {
        this.onPictureTakenListener = onPictureTakenListener;
    }

    @Override
    public final void setOnVideoRecordLifecycleListener(OnVideoRecordLifecycleListener
                                                                onVideoRecordLifecycleListener) {
        this.onVideoRecordLifecycleListener = onVideoRecordLifecycleListener;
    }

    @Override
    public void setOnFocusFinishedListener(OnFocusFinishedListener listener) {
        this.onFocusFinishedListener = listener;
    }

    @Override
    public void addOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener) {
        if (onCameraLifecycleListeners.contains(onCameraLifecycleListener)) {
            return;
        }
        onCameraLifecycleListeners.add(onCameraLifecycleListener);
    }

    @Override
    public void removeOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener) {
        onCameraLifecycleListeners.remove(onCameraLifecycleListener);
    }

    /**
     * Each lifecycle notice is posted to the main thread and reaches every listener registered
     * when the task runs.
     */
    private void notifyCameraOpen() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onCameraOpen();
                }
            }
        });
    }

    /**
     * One-shot: fires only after an open from TEXTURE_AVAILABLE or a reset, not after a capture or
     * focus.
     */
    private void notifyCameraPreviewing() {
        if (shouldNotifyPreviewStarted) {
            shouldNotifyPreviewStarted = false;
            doUiTask(new Runnable() {
                @Override
                public void run() {
                    for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                        listener.onCameraPreviewing();
                    }
                }
            });
        }
    }

    private void notifyCameraClosed() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onCameraClosed();
                }
            }
        });
    }

    private void notifyInited() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onInited();
                }
            }
        });
    }

    /**
     * The list is cleared after the last notice, so a released camera keeps no listener references
     * and later lifecycle events reach no one.
     */
    private void notifyReleased() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onReleased();
                }
                onCameraLifecycleListeners.clear();
            }
        });
    }

    private void notifyCameraError(final int reason) {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onCameraError(reason);
                }
            }
        });
    }

    private void notifyCameraRecovered() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                for (OnCameraLifecycleListener listener : onCameraLifecycleListeners) {
                    listener.onCameraRecovered();
                }
            }
        });
    }

    /**
     * Nothing is reported when the subclass gives a null path.
     */
    private void notifyVideoRecorded(final boolean isAutoStop, final String videoPath) {
        if (videoPath == null) {
            return;
        }
        doUiTask(new Runnable() {
            @Override
            public void run() {
                if (onVideoRecordLifecycleListener != null) {
                    onVideoRecordLifecycleListener.onVideoRecorded(isAutoStop, videoPath);
                }
            }
        });
    }

    private void notifyVideoRecordPrepared() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                if (onVideoRecordLifecycleListener != null) {
                    onVideoRecordLifecycleListener.onVideoRecordPrepared();
                }
            }
        });
    }

    private void notifyVideoRecording() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                if (onVideoRecordLifecycleListener != null) {
                    onVideoRecordLifecycleListener.onVideoRecording();
                }
            }
        });
    }

    private void notifyVideoRecordError() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                if (onVideoRecordLifecycleListener != null) {
                    onVideoRecordLifecycleListener.onVideoRecordError();
                }
            }
        });
    }

    /**
     * Each call counts the code. Example: the first nine reports of a code within the window post
     * an ERROR transition, which resets the camera. The tenth shows a toast, tells listeners and
     * closes the camera without a reset.
     */
    protected final void onCameraError(final int reason) {
        logger.debug("onCameraError() called with: reason = [" + reason + "]");
        if (errorCounter.count(reason)) {
            Toast.makeText(mTextureView.getContext(), "相机启动异常: " + reason + ", 请重试", Toast.LENGTH_SHORT).show();
            notifyCameraError(reason);
            doCloseCamera();
        } else {
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    moveToState(CameraState.ERROR.info("错误信息：" + reason));
                }
            });
        }
    }

    /**
     * Runs on the camera thread and returns true only when the final state equals the requested
     * one. newState can be rewritten, FOCUSING to VIDEO_RECORDING_FOCUSING or PREVIEWING to
     * VIDEO_RECORDING, and the final comparison uses the rewritten value. A rejected move leaves
     * the state unchanged and returns false.
     */
    protected boolean moveToState(CameraState newState) {
        logger.debug("moveToState: " + state + " -> " + newState);
        // A request for the current state is refused. ERROR is the exception, so each new error
        // while already in ERROR triggers another reset.
        if (state != CameraState.ERROR && state == newState) {
            return false;
        }
        CameraState oldState = state;
        switch (newState) {
            // A reset happens only from PREPARING_PREVIEW, PREVIEWING, FOCUSING, CAPTURING or
            // ERROR. In a video state or before the open, the request fails and nothing resets.
            case ERROR:
                switch (state) {
                    case PREPARING_PREVIEW:
                    case PREVIEWING:
                    case FOCUSING:
                    case CAPTURING:
                    case ERROR:
                        state = CameraState.ERROR;
                        // The reset reopens the camera, so its preview start is reported again.
                        shouldNotifyPreviewStarted = true;
                        lock();
                        doResetCamera();
                        break;
                }
                break;
            // From DESTROYED or ERROR, whose ordinals are lower, it only announces init. Past
            // TEXTURE_AVAILABLE, it stops any recording and closes the camera. From
            // TEXTURE_AVAILABLE it just steps back.
            case CREATED:
                if (state.ordinal() < newState.ordinal()) {
                    state = newState;
                    notifyInited();
                } else if (state.ordinal() > CameraState.TEXTURE_AVAILABLE.ordinal()) {
                    state = newState;
                    if (oldState.ordinal() >= CameraState.VIDEO_PREPARING.ordinal()) {
                        doStopRecordVideo(false);
                    }
                    lock();
                    doCloseCamera();
                } else {
                    state = newState;
                }
                break;
            // When the texture is gone, the request becomes CREATED and the result of that move is
            // returned. From DESTROYED or ERROR nothing matches and the move fails.
            case TEXTURE_AVAILABLE:
                if (!isUiAvailable) {
                    return moveToState(CameraState.CREATED.info("企图回到 UI 可用状态，结果 UI 已经跪了"));
                }
                switch (state) {
                    case CREATED:
                        state = newState;
                        break;
                    case VIDEO_RECORDING_FOCUSING:
                    case VIDEO_RECORDING:
                    case VIDEO_PREPARING:
                        // The recording is stopped, and the branch then goes on to close the
                        // camera like the other open states.
                        doStopRecordVideo(false);
                    case VIDEO_FINISHING:
                    case VIDEO_AUTO_FINISHING:
                    case PREPARING_PREVIEW:
                    case PREVIEWING:
                    case FOCUSING:
                    case CAPTURING:
                        state = newState;
                        lock();
                        doCloseCamera();
                }
                break;
            // Once the camera is open, the close comes first and onCameraClosed calls onReleased
            // after it. Before the open there is nothing to close, so listeners are told directly.
            case DESTROYED:
                if (state.ordinal() > CameraState.TEXTURE_AVAILABLE.ordinal()) {
                    state = newState;
                    if (oldState.ordinal() >= CameraState.VIDEO_PREPARING.ordinal()) {
                        doStopRecordVideo(false);
                    }
                    lock();
                    doCloseCamera();
                } else {
                    state = newState;
                    notifyReleased();
                }
                break;
            // From TEXTURE_AVAILABLE this opens the camera and arms the previewing notice. From
            // CAPTURING it only restarts the preview. From any other state, such as PREVIEWING
            // when onResume fires, it does nothing.
            case PREPARING_PREVIEW:
                switch (state) {
                    case TEXTURE_AVAILABLE:
                        shouldNotifyPreviewStarted = true;
                        state = newState;
                        lock();
                        doOpenCamera();
                        break;
                    case CAPTURING:
                        state = newState;
                        lock();
                        doStartPreview();
                        break;
                }
                break;
            // The subclass usually requests this through onPreviewStarted or onAutoFocusFinished.
            // If focus finishes during a recording, the state returns to VIDEO_RECORDING rather
            // than PREVIEWING.
            case PREVIEWING:
                switch (state) {
                    case VIDEO_RECORDING_FOCUSING:
                        newState = CameraState.VIDEO_RECORDING;
                        state = newState;
                        break;
                    case VIDEO_RECORDING_ERROR:
                    case VIDEO_FINISHING:
                    case VIDEO_AUTO_FINISHING:
                        state = newState;
                        break;
                    // Fall-through is intended. Recovery from ERROR reports onCameraRecovered and
                    // then the one-shot previewing notice. The notice fires only if it was armed
                    // by an open from TEXTURE_AVAILABLE or by the reset.
                    case ERROR:
                        notifyCameraRecovered();
                    case PREPARING_PREVIEW:
                        notifyCameraPreviewing();
                    case FOCUSING:
                        state = newState;
                        break;
                }
                break;
            // A focus during recording is kept in a video state, so stopRecord's ordinal check
            // still treats the session as recording.
            case FOCUSING:
                switch (state) {
                    case VIDEO_RECORDING:
                        newState = CameraState.VIDEO_RECORDING_FOCUSING.info("视频录制过程中对焦");
                        state = newState;
                        logger.debug("state: FOCUSING === [" + state + "]");
                        break;
                    case PREVIEWING:
                        state = newState;
                        break;
                }
                break;
            case CAPTURING:
                switch (state) {
                    case FOCUSING:
                    case PREVIEWING:
                        state = newState;
                        break;
                }
                break;
            case VIDEO_PREPARING:
                switch (state) {
                    case FOCUSING:
                    case PREVIEWING:
                        state = newState;
                        break;
                }
                break;
            case VIDEO_RECORDING:
                switch (state) {
                    case VIDEO_PREPARING:
                        state = newState;
                        break;
                }
                break;
            case VIDEO_RECORDING_ERROR:
                switch (state) {
                    case VIDEO_RECORDING:
                    case VIDEO_PREPARING:
                        state = newState;
                        lock();
                        doStartPreview();
                        break;
                }
                // 继续按结束录像的方式处理
            case VIDEO_FINISHING:
                switch (state) {
                    case VIDEO_RECORDING_FOCUSING:
                    case VIDEO_RECORDING:
                        lock();
                        doStopRecordVideo(false);
                    case VIDEO_PREPARING:
                    case VIDEO_RECORDING_ERROR:
                        state = newState;
                        doStartPreview();
                }
                break;
            // Mirrors VIDEO_FINISHING but stops the recorder with isAutoStop set to true.
            case VIDEO_AUTO_FINISHING:
                switch (state) {
                    case VIDEO_RECORDING_FOCUSING:
                    case VIDEO_RECORDING:
                        lock();
                        doStopRecordVideo(true);
                    case VIDEO_PREPARING:
                    case VIDEO_RECORDING_ERROR:
                        state = newState;
                        doStartPreview();
                }
                break;
        }
        boolean moved;
        if (state != newState) {
            logger.warn("moveToState fail state: " + state + "->" + newState);
            moved = false;
        } else {
            moved = true;

            updateCheck();
        }

        return moved;
    }

    /**
     * View visibility may only change on the main thread, so both calls are posted there.
     */
    @Override
    public void hideTextureView() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                mTextureView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showTextureView() {
        doUiTask(new Runnable() {
            @Override
            public void run() {
                mTextureView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected abstract void doOpenCamera();

    protected abstract void doResetCamera();

    protected abstract void doCloseCamera();

    protected abstract void doAutoFocus();

    protected abstract void doFocusOnRect(List<FocusingRect> focusingRects);
    protected abstract void doSetFocusMode(int focusMode);
    protected abstract void doSetExposureMode(int exposureMode);
    protected abstract void doTakePicture();

    protected abstract void doZoomBy(int dz);

    protected abstract void doSetZoom(int zoom);

    protected abstract void doSetScale(float scale);

    protected abstract void doPrepareRecordVideo(VideoOptions videoOptions);

    protected abstract void doStartPreview();

    protected abstract void doStartRecordVideo();

    protected abstract void doStopRecordVideo(boolean isAutoStop);

    /**
     * Every camera field comes from the options, so cameraOptions must not be null.
     * previewDirection and exposureMode are not set here.
     */
    private void initCameraOptions(CameraOptions cameraOptions) {
        this.activity = cameraOptions.getActivity();
        this.mTextureView = cameraOptions.getTextureView();
        this.cameraType = cameraOptions.getCameraType();
        this.ratio = cameraOptions.getRatioValue();
        this.suggestedPhotoSize = cameraOptions.getSuggestedPhotoSize();
        this.suggestedVideoSize = cameraOptions.getSuggestedVideoSize();
        this.cameraSizeStrategy = cameraOptions.getCameraSizeStrategy();
        this.focusMode = cameraOptions.getFocusMode();

        this.imageProcessor = ImageProcessorFactory.getProcessor(cameraOptions.getPictureRotateMode());
        this.locationProvider = cameraOptions.getLocationProvider();
        this.isSkipAutoProcessor = cameraOptions.isSkipAutoProcessor();
    }

    /**
     * If the current thread already holds the lock, it logs and does not acquire it again, so the
     * hold count stays at one and a single unlock() frees it. Example: recordVideo's inner lock()
     * when the call was made on the camera thread itself.
     */
    private void lock() {
        try {
            if (cameraLock.isHeldByCurrentThread()) {
                logger.error("重入锁!!!");
            } else {
                logger.debug("lock");
                cameraLock.lock();
                logger.debug("lock up.");
            }
        } catch (Exception e) {
            logger.error("加锁异常", e);
        }
    }

    /**
     * Only the holding thread releases the lock. A call from any other thread logs and returns
     * with the lock still held.
     */
    private void unlock() {
        try {
            if (cameraLock.isHeldByCurrentThread()) {
                logger.debug("unlock");
                cameraLock.unlock();
            } else {
                logger.error("没有加锁？这不是搞笑么！");
            }
        } catch (Exception e) {
            logger.error("解锁异常", e);
        }
    }

    /**
     * On the camera thread the task runs inline, so nested tasks run at once and in order. From
     * any other thread it is posted, and it does nothing once onReleased has cleared the handler.
     */
    protected final void doCameraTask(Runnable runnable) {
        if (CameraWorker.isCameraThread(Thread.currentThread())) {
            runnable.run();
        } else {
            if (mBackgroundHandler != null) {
                mBackgroundHandler.post(runnable);
            }
        }
    }

    /**
     * On the camera thread the task runs at once and the delay is not applied.
     */
    protected final void doCameraTask(long delay, Runnable runnable) {
        if (CameraWorker.isCameraThread(Thread.currentThread())) {
            runnable.run();
        } else {
            if (mBackgroundHandler != null) {
                mBackgroundHandler.postDelayed(runnable, delay);
            }
        }
    }

    /**
     * Tagging the message with this instance lets release() cancel only this camera's pending UI
     * work.
     */
    protected final void doUiTask(Runnable runnable) {
        Message message = Message.obtain(uiHandler, runnable);
        message.obj = this;
        uiHandler.sendMessage(message);
    }

    protected final void doUiTask(long delay, Runnable runnable) {
        Message message = Message.obtain(uiHandler, runnable);
        message.obj = this;
        uiHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Emits false for a missing, finishing or destroyed activity; the isDestroyed check requires
     * API 17. Emits a single null item when the camera permission is already granted; otherwise it
     * emits the RxPermissions request result.
     */
    protected final Observable<Boolean> requestPermissions() {
        if (activity == null || activity.isFinishing()) {
            return Observable.just(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return Observable.just(false);
        }
        RxPermissions rxPermissions = new RxPermissions(activity);
        if (rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            return Observable.just(null);
        }
        return rxPermissions.request(Manifest.permission.CAMERA);
    }

    /**
     * True when the preview direction is 0 or 180 degrees.
     */
    protected boolean isLandscape() {
        return previewDirection % 180 == 0;
    }

    protected boolean isCameraFocusing() {
        return state == CameraState.FOCUSING || state == CameraState.VIDEO_RECORDING_FOCUSING;
    }

    /**
     * True for PREPARING_PREVIEW and every later constant, which includes all video states.
     */
    protected boolean isCameraAvailable() {
        return state.ordinal() >= CameraState.PREPARING_PREVIEW.ordinal();
    }

    /**
     * Not the exact opposite of isCameraAvailable: PREPARING_PREVIEW satisfies both checks.
     */
    protected boolean isCameraNotAvailable() {
        return state.ordinal() < CameraState.PREVIEWING.ordinal();
    }

    /**
     * Example: back camera at ROTATION_270 gives 180; front camera at ROTATION_90 gives 180. A
     * rotation missing from the table makes SparseIntArray return 0.
     */
    private int getOrientationHint() {
        switch (cameraType) {
            case CameraOptions.CAMERA_TYPE_BACK:
                return DEFAULT_ORIENTATIONS.get(activityRotation);
            case CameraOptions.CAMERA_TYPE_FRONT:
                return INVERSE_ORIENTATIONS.get(activityRotation);
        }
        return -1;
    }

    /**
     * Example: a back camera mounted at 90 with display ROTATION_90 gives (90 - 90 + 360) % 360 =
     * 0. A front camera mounted at 270 at ROTATION_0 gives 270 % 360 = 270, and then (360 - 270) %
     * 360 = 90.
     */
    private int getOrientationHint(int cameraId) {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees = 0;
        switch (activityRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return cameraType == CameraOptions.CAMERA_TYPE_FRONT ?
                (360 - (cameraInfo.orientation + degrees) % 360) % 360 :
                (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Without a location provider the latitude and longitude stay 0. The provider's array is read
     * as latitude at index 0 and longitude at index 1. Example: a front camera with preview
     * direction 90 gives a photo direction of 270.
     */
    private ImageData imageData(byte[] data) {
        double latitude = 0;
        double longitude = 0;
        if (locationProvider != null) {
            double[] location = locationProvider.getLocation();
            latitude = location[0];
            longitude = location[1];
        }
        int direction = previewDirection;
        if (cameraType == CameraOptions.CAMERA_TYPE_FRONT) {
            direction = (direction + 180) % 360;
        }
        // 相机实现类型：Camera1Preview 为 3，Camera1 为 1，其他为 2
        int cameraApiType;
        // Camera1Preview is tested first, so it gets its own type even if it is also a Camera1.
        if (this instanceof Camera1Preview) {
            cameraApiType = CameraOptions.CAMERA_API_1_preview;
        } else if (this instanceof Camera1) {
            cameraApiType = CameraOptions.CAMERA_API_1;
        } else {
            cameraApiType = CameraOptions.CAMERA_API_2;
        }
        return new ImageData(data, latitude, longitude, mPreviewSize, direction, cameraApiType);
    }

    /**
     * Range checks in moveToState and the helper methods depend on this declaration order. info()
     * sets the label on the shared constant, so each constant shows the reason from its most
     * recent call.
     */
    public enum CameraState {
        ERROR,
        DESTROYED,
        CREATED,
        TEXTURE_AVAILABLE,
        PREPARING_PREVIEW, //真正打开相机
        PREVIEWING, //Preview 开启
        FOCUSING,
        CAPTURING,

        VIDEO_RECORDING_ERROR,
        VIDEO_AUTO_FINISHING,
        VIDEO_FINISHING,
        VIDEO_PREPARING,
        VIDEO_RECORDING,

        VIDEO_RECORDING_FOCUSING,
        ;
        private String info;

        public CameraState info(String info) {
            this.info = info;
            return this;
        }

        @Override
        public String toString() {
            return name() + ": " + info;
        }
    }

    /**
     * Counts repeats per error code. Its Handler binds to the looper of the thread that constructs
     * AbsCamera, and the clear message wipes every code at once.
     */
    private static class ErrorCounter {
        public static final int MSG_WHAT_CLEAR = 62432;
        private SparseIntArray errorCountMap = new SparseIntArray();
        private int maxCount;
        private Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_WHAT_CLEAR) {
                    errorCountMap.clear();
                    handler.removeMessages(MSG_WHAT_CLEAR);
                }
                return false;
            }
        });

        public ErrorCounter(int maxCount) {
            this.maxCount = maxCount;
        }

        /**
         * Example with maxCount 10: the first call stores 1 and calls two to nine store 2 to 9.
         * The tenth reaches 10, deletes the code, cancels pending clears and returns true. Each
         * non-final call queues another clear without removing earlier ones, so the earliest fires
         * 20 s after the first error since the last clear.
         */
        public boolean count(int errorCode) {
            int count = errorCountMap.get(errorCode);
            // SparseIntArray returns 0 for an absent key, so 0 means first occurrence.
            if (count == 0) {
                errorCountMap.put(errorCode, 1);
            } else {
                count++;
                if (count >= maxCount) {
                    handler.removeMessages(MSG_WHAT_CLEAR);
                    errorCountMap.delete(errorCode);
                    return true;
                }
                errorCountMap.put(errorCode, count);
            }
            handler.sendEmptyMessageDelayed(MSG_WHAT_CLEAR, 20 * 1000L);
            return false;
        }
    }

    //多个线程共同调用
    private final AutoFitTextureView.AutoFitSurfaceTextureListener mSurfaceTextureListener = new AutoFitTextureView.AutoFitSurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Set before posting so that the TEXTURE_AVAILABLE step inside the task sees the UI as
            // available.
            isUiAvailable = true;
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    moveToState(CameraState.TEXTURE_AVAILABLE.info("UI 可用"));
                    moveToState(CameraState.PREPARING_PREVIEW.info("UI 可用之后立即进入预览"));
                }
            });
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Runs the hook on the calling thread, unlike onConfigurationChanged, which checks on
            // the camera thread and then posts to the UI.
            if (isCameraAvailable()) {
                onPreviewConfigurationChanged();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            logger.debug("doCloseCamera");
            // Cleared first so that any later TEXTURE_AVAILABLE request falls back to CREATED.
            // Returning true tells the TextureView that the surface texture may be released.
            isUiAvailable = false;
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    moveToState(CameraState.CREATED.info("UI 销毁，回到解放前。。"));
                    stopCheck();
                }
            });
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        // After onPause the state is TEXTURE_AVAILABLE, so this move reopens the camera; from a
        // state where the preview is already running it has no effect.
        @Override
        public void onResume() {
            logger.debug("AutoFitTextureView.onResume() called");
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    if (isUiAvailable) {
                        moveToState(CameraState.PREPARING_PREVIEW.info("窗口显示，UI 可用，开始预览"));
                    }
                }
            });
        }

        // Closes the camera but keeps the texture. If the UI is already gone, moveToState goes to
        // CREATED instead.
        @Override
        public void onPause() {
            logger.debug("AutoFitTextureView.onPause() called");
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    moveToState(CameraState.TEXTURE_AVAILABLE.info("窗口不可见，回到 UI 可用的状态"));
                }
            });
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Availability is read on the camera thread, and the layout hook is then posted to the
            // main thread.
            doCameraTask(new Runnable() {
                @Override
                public void run() {
                    if (isCameraAvailable()) {
                        doUiTask(new Runnable() {
                            @Override
                            public void run() {
                                onPreviewConfigurationChanged();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void zoomIn() {
            // Ignored until the camera is opening or open, so gestures made before the open are
            // dropped.
            if (isCameraAvailable()) {
                AbsCamera.this.zoomIn();
            }
        }

        @Override
        public void zoomOut() {
            if (isCameraAvailable()) {
                AbsCamera.this.zoomOut();
            }
        }

        @Override
        public void focusOnRect(List<FocusingRect> rectList) {
            if (isCameraAvailable()) {
                AbsCamera.this.focusOnRect(rectList);
            }
        }
    };
}
