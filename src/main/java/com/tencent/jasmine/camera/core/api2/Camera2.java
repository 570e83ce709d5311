/*
 * Drives an Android camera through the camera2 API on behalf of AbsCamera. It opens the device
 * whose lens facing matches cameraType, chooses JPEG, preview and video sizes, and runs a
 * repeating preview request. On top of that it handles still capture through an ImageReader,
 * surface-based video recording, autofocus and metering regions, exposure mode and digital zoom.
 * All operations share one CaptureRequest.Builder and one CameraCaptureSession: a change edits the
 * builder and resubmits setRepeatingRequest so later frames carry it. setUpCameraOutputs must run
 * before openCamera, preview starts only after the device opens, and focus, zoom and capture calls
 * need a live session. CameraAccessException from wrapped tasks leads to a permission request and
 * then a retry, a reset or an error.
 */
package com.tencent.jasmine.camera.core.api2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.api.FocusingRect;
import com.tencent.jasmine.camera.api.VideoOptions;
import com.tencent.jasmine.camera.core.AbsCamera;
import com.tencent.jasmine.camera.core.media.SimpleRecorder;
import com.tencent.jasmine.camera.core.utils.CompareSizesByArea;
import com.tencent.jasmine.camera.size.basic.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public class Camera2 extends AbsCamera {
  public static final String TAG = Camera2.class.getSimpleName();
  /**
   * Set only by doResetCamera. onClosed then reopens the device instead of reporting the close,
   * and onOpened clears it and starts preview directly instead of calling onCameraOpen.
   */
  private boolean isRestartingCamera = false;
  /**
   * Cleared on close and before each new preview session; the first completed repeating frame sets
   * it, so onPreviewStarted fires once per session.
   */
  private boolean isPreviewStarted = false;
  /**
   * Written by setUpCameraOutputs once all sizes are chosen, and read by openCamera and by every
   * characteristics lookup below.
   */
  private volatile String mCameraId;
  private CameraDevice mCameraDevice;
  /**
   * The current session. doStartPreview and doStartRecordVideo replace it; doCloseCamera closes it
   * and sets it to null.
   */
  private CameraCaptureSession captureSession;
  /**
   * The shared request builder. doStartPreview rebuilds it from TEMPLATE_PREVIEW and
   * doStartRecordVideo from TEMPLATE_RECORD, so focus, zoom and exposure edits apply to whichever
   * was built last.
   */
  private CaptureRequest.Builder captureRequestBuilder;

  /**
   * JPEG reader sized in setUpCameraOutputs with room for two images. Its surface is part of the
   * preview session and is the only target of the still request.
   */
  private ImageReader mImageReader;

  /**
   * Receives the finished still image on mBackgroundHandler and hands the encoded bytes to
   * onPictureTaken.
   */
  private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      //拍照结果
      Image image = reader.acquireNextImage();
      // A JPEG Image has a single plane whose buffer holds the whole compressed file, so
      // remaining() is the file length.
      ByteBuffer buffer = image.getPlanes()[0].getBuffer();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      onPictureTaken(bytes);
      // Closing gives the buffer back to the reader. With at most two images allowed, holding them
      // open would make later acquireNextImage calls fail.
      image.close();
    }
  };

  /**
   * The AF regions of a fresh TEMPLATE_PREVIEW builder, saved in doStartPreview. resetFocusRect
   * writes them back to the AF, AE and AWB regions; the value may be null if the template has
   * none.
   */
  private MeteringRectangle[] initializedMeteringRectanglesArray = null;
  /**
   * Focus distance seen on the last preview frame while regions are active; -1 means no baseline
   * yet.
   */
  private float lastFocusDistance = -1;
  /**
   * True after doFocusOnRect installs tap regions, false after resetFocusRect restores the
   * defaults. checkFocus does nothing while it is false.
   */
  private boolean isFocusRegionsSet = false;

  /**
   * Callback for every ordinary preview and recording repeating request. It signals the first
   * frame and drops tap-to-focus regions once the scene's focus distance moves away.
   */
  private CameraCaptureSession.CaptureCallback repeatPreviewRequestCallback = new CameraCaptureSession.CaptureCallback() {
    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
      super.onCaptureCompleted(session, request, result);
      // The flag is cleared for each new session, so this branch runs on the first completed frame
      // of a session.
      if (!isPreviewStarted) {
        isPreviewStarted = true;
        onPreviewStarted();
      }

      Integer afState;
      Float focusDistance;
      try {
        afState = result.get(CaptureResult.CONTROL_AF_STATE);
        focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (afState != null && focusDistance != null) {
          checkFocus(afState, focusDistance);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Acts only in the two continuous AF modes. In other modes lastFocusDistance is not updated
    // and regions stay until something calls resetFocusRect.
    private void checkFocus(int afState, float focusDistance) {
      if (!isFocusRegionsSet) {
        return;  //没有设置局部对焦区域时不需要恢复
      }

      if (focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE || focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
        // Compares the reciprocals of the two distances scaled by 1000. Example: the last value
        // was 4.0 (250) and the new one is 2.0 (500); the gap is 250 > 100, so the regions reset.
        // A new value of 3.5 (about 285.7) gives a gap of about 35.7, which is kept as the new
        // baseline. A new value of 0 gives an infinite reciprocal and always resets.
        if (lastFocusDistance > 0 && Math.abs(1000 / focusDistance - 1000 / lastFocusDistance) > 100) {
          //对焦距离变化较大时，恢复默认对焦区域
          resetFocusRect();
          // The lastFocusDistance > 0 test then fails on the next frame, which only records a
          // fresh baseline, so at most one reset is issued per jump.
          lastFocusDistance = -1;  //先强制设置为无效，避免反复设置区域对焦
        } else {
          lastFocusDistance = focusDistance;
        }
      }
    }
  };

  public Camera2(CameraOptions options) {
    super(options);
  }

  /**
   * Runs setUpCameraOutputs synchronously first, because openCamera needs the mCameraId it picks
   * and onOpened relies on the sizes and reader it creates. Device callbacks arrive on
   * mBackgroundHandler.
   */
  @Override
  protected void doOpenCamera() {
    runCameraAccessTask(new CameraAccessTask() {
      @Override
      public void doTask() throws CameraAccessException {
        //为了让 mPreviewSize 和 mVideoSize先行初始化好。
        Camera2.this.setUpCameraOutputs();

        Camera2.this.getManager().openCamera(mCameraId, new CameraDevice.StateCallback() {
          @Override
          public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            //onCameraOpen前先初始化Zoom
            initMaxZoom();

            // Second half of a reset: the device was closed and reopened, so preview restarts
            // without a new open notification to the base class.
            if (isRestartingCamera) {
              isRestartingCamera = false;
              doStartPreview();
            } else {
              Camera2.this.onCameraOpen();
            }
          }

          // Only releases the device; no closed or error callback is sent from here.
          @Override
          public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            mCameraDevice = null;
          }

          @Override
          public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
            onCameraError(error);
          }

          // Fires after mCameraDevice.close() in doCloseCamera. During a reset it starts the open
          // again instead of reporting the close.
          @Override
          public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            logger.debug("onCameraClosed");
            if (isRestartingCamera) {
              doOpenCamera();
            } else {
              onCameraClosed();
            }
          }
        }, mBackgroundHandler);
      }
    });
  }

  /**
   * Tears down in the order session, reader, device. The closed notification comes from
   * StateCallback.onClosed when a device existed, or directly from here when there was none. The
   * builder is dropped and a new one is created by the next doStartPreview or doStartRecordVideo.
   */
  @Override
  protected void doCloseCamera() {
    try {
      isPreviewStarted = false;
      if (null != captureSession) {
        captureSession.close();
        captureSession = null;
      }
      if (null != mImageReader) {
        mImageReader.close();
        mImageReader = null;
      }

      // With no device no onClosed callback will ever come, so the close is reported here.
      if (null == mCameraDevice) {
        onCameraClosed();
      } else {
        mCameraDevice.close();
        mCameraDevice = null;
      }

      if (captureRequestBuilder != null) {
        captureRequestBuilder = null;
      }
    } catch (Exception e) {
      // Reports the close even when teardown throws, so callers waiting for it still get it.
      logger.error("相机关闭失败", e);
      onCameraClosed();
    }
  }

  /**
   * Sets the flag before closing; the reopen then happens from onClosed, and onOpened restarts
   * preview.
   */
  @Override
  protected void doResetCamera() {
    isRestartingCamera = true;
    doCloseCamera();
  }

  /**
   * Sets recordingFps to a frame rate the AE controller supports, or to -1 for no lock. A
   * suggestion of -1, a missing range list or any exception all give -1.
   */
  private void updateRecordingFps(VideoOptions videoOptions) {
    if (videoOptions.getSuggestedFps() == -1) {
      recordingFps = -1;
      return;
    }

    try {
      CameraCharacteristics cameraCharacteristics = getManager().getCameraCharacteristics(mCameraId);
      Range<Integer>[] ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
      if (ranges != null && ranges.length > 0) {
        // Walks the ranges while keeping the lowest candidate. A range that contains the
        // suggestion and starts below it wins at once. A range starting at or above the suggestion
        // offers its lower bound. A range lying entirely below the suggestion is ignored. Example
        // with suggestion 30: [15,15] is skipped, then [15,30] contains 30, so 30 is chosen. With
        // ranges [15,24] and [60,60] the result is 60.
        int selectedMin = Integer.MAX_VALUE;
        for (Range<Integer> range : ranges) {
          logger.debug("候选帧率: {}", range);
          if (range.getLower() < selectedMin) {
            if (range.getLower() < videoOptions.getSuggestedFps()) {
              if (range.contains(videoOptions.getSuggestedFps())) {
                // 有完美匹配，直接选择它
                selectedMin = videoOptions.getSuggestedFps();
                break;
              }
            } else {
              // 下限不低于建议帧率时取下限
              selectedMin = range.getLower();
            }
          }
        }
        // 最后在设置帧率时固定帧率
        recordingFps = selectedMin;
        logger.info("设置视频的帧率 camera video frameRate: " + recordingFps);
        return;
      } else {
        logger.warn("不支持帧率设置");
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.warn("设置帧率失败");
    }
    recordingFps = -1;
  }

  /**
   * Creates a recorder or resets the existing one, then refreshes recordingFps. It configures a
   * surface video source at mVideoSize with the current previewDirection as orientation hint.
   * prepare() must succeed before doStartRecordVideo asks the recorder for its surface.
   */
  @Override
  protected void doPrepareRecordVideo(VideoOptions videoOptions) {
    try {

      if (simpleRecorder == null) {
        simpleRecorder = new SimpleRecorder();
      } else {
        simpleRecorder.reset();
      }

      updateRecordingFps(videoOptions);

      // recordingFps is passed through even when it is -1.
      simpleRecorder.videoSource(MediaRecorder.VideoSource.SURFACE)
          .path(videoOptions.getVideoPath())
          .orientationHint(previewDirection).audioEnabled(videoOptions.isEnableAudio())
          .frameRate(recordingFps).videoHeight(mVideoSize.getHeight())
          .videoWidth(mVideoSize.getWidth()).prepare();

      logger.debug("simpleRecorder.prepare()");
      onVideoRecordPrepared();
    } catch (IOException e) {
      e.printStackTrace();
      onVideoRecordError();
    }


  }

  /**
   * Replaces the preview session with one that feeds both the preview texture and the recorder
   * surface. It uses a new TEMPLATE_RECORD builder that becomes the shared builder. The recorder
   * starts only once the new session is configured and streaming.
   */
  @Override
  protected void doStartRecordVideo() {
    runCameraAccessTask(new CameraAccessTask() {
      @Override
      public void doTask() throws CameraAccessException {
        //设置预览和录制
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        Surface recorderSurface = simpleRecorder.getSurface();

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(previewSurface);
        surfaces.add(recorderSurface);
        // Stored settings (AE mode, AF mode, AWB, crop) are copied onto the new template so
        // recording keeps the preview's zoom and modes.
        captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        setUpCaptureConfigs(captureRequestBuilder);
        // Pins both ends of the AE target range to one value, for example [30,30], so the sensor
        // runs at a fixed rate.
        if (recordingFps != -1) {
          //如果设置为-1，则不作锁定
          captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(recordingFps, recordingFps));
        }
        captureRequestBuilder.addTarget(previewSurface);
        captureRequestBuilder.addTarget(recorderSurface);

        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
          @Override
          public void onConfigured(CameraCaptureSession session) {
            try {
              // The device may have closed while the session was being configured; in that case
              // the new session is not used.
              if (isCameraAvailable()) {
                Camera2.this.captureSession.close();
                Camera2.this.captureSession = session;
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                session.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);
                // The recorder starts after the repeating request is submitted, so frames already
                // flow to its surface when recording begins.
                simpleRecorder.start();
                onVideoRecording();
              } else {
                logger.warn("Camera has been shutdown when try to start recording!");
              }
            } catch (CameraAccessException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onConfigureFailed(CameraCaptureSession session) {
            onVideoRecordError();
          }
        }, mBackgroundHandler);
      }
    });
  }

  /**
   * 停止录制
   *
   * @param isAutoStop 是否为自动停止
   */
  @Override
  protected void doStopRecordVideo(boolean isAutoStop) {
    // Stops, releases and reports the saved path, then drops the recorder so the next prepare
    // creates a new one. If stop throws, the reference is kept, so the next prepare resets it
    // instead. The recording session is not replaced by a preview session here.
    try {
      if (simpleRecorder != null) {
        logger.warn("doStopRecordVideo() ---- Video saved: " + simpleRecorder.getPath());
        simpleRecorder.stop();
        simpleRecorder.release();

        onVideoRecorded(isAutoStop, simpleRecorder.getPath());
        simpleRecorder = null;

      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      logger.debug("media recorder error:", e);
      onStopVideoRecordingError();
    }
  }

  private static final int MAX_PREVIEW_WIDTH = 3000;
  private static final int MAX_PREVIEW_HEIGHT = 2000;

  /**
   * Picks the first camera whose facing equals cameraType (a null facing is accepted) and that has
   * a stream configuration map. For it, it chooses the JPEG capture size, the preview size and the
   * video size. mCameraId and onCameraSetUp are set only after all three are chosen; if no camera
   * qualifies, nothing is set.
   */
  private void setUpCameraOutputs() {
    try {
      runCameraAccessTask(new CameraAccessTask() {
        @Override
        public void doTask() throws CameraAccessException {
          for (String cameraId : getManager().getCameraIdList()) {
            CameraCharacteristics characteristics = getManager().getCameraCharacteristics(cameraId);
            Integer face = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (face != null) {
              if (face != cameraType) {
                continue;
              }
            }

            logger.debug("Camera support level: {}", characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
            logger.debug("Max Regions: {}", characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
            logger.debug("AF Modes: {}", characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {

              // A null suggestedPhotoSize means no cap. The same caps limit both the JPEG and the
              // preview choice.
              int maxWidth = suggestedPhotoSize == null ? Integer.MAX_VALUE : suggestedPhotoSize.getWidth();
              int maxHeight = suggestedPhotoSize == null ? Integer.MAX_VALUE : suggestedPhotoSize.getHeight();

              ArrayList<android.util.Size> filtered = new ArrayList<>();
              ArrayList<android.util.Size> sizeList = new ArrayList<>();

              // On API 23 and later, sizes listed only at high resolution are added to the
              // candidates as well.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.util.Size[] sizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
                if (sizes != null) {
                  sizeList.addAll(Arrays.asList(sizes));
                }
              }

              android.util.Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
              if (sizes != null) {
                sizeList.addAll(Arrays.asList(sizes));
              }


              // This exception is neither CameraAccessException nor NullPointerException, so it
              // passes through both catches to the caller of doOpenCamera.
              if (sizeList.isEmpty()) {
                throw new IllegalStateException("没有可用的分辨率, " + ImageFormat.JPEG);
              }

              // First pass: a size must fit both caps and match ratio by integer math. Example at
              // 16:9: 1920x1080 gives 1080*16/1920 = 9 and matches. 1920x1088 gives 17408/1920,
              // truncated to 9, so it also matches.
              for (android.util.Size size : sizeList) {
                if (size.getHeight() > maxHeight || size.getWidth() > maxWidth) {
                  continue;
                }
                if (size.getHeight() * ratio.getWidth() / size.getWidth() == ratio.getHeight()) {
                  filtered.add(size);
                }
              }

              // Second pass ignores the ratio. It drops a size only when both dimensions exceed
              // the caps, so with a 1920x1080 cap, 2048x1080 is accepted and 2560x1440 is not.
              if (filtered.isEmpty()) {
                logger.warn("没有合适比例的拍照尺寸，尝试设置比例不一致的并且小于设置值的面积最大的尺寸");
                for (android.util.Size size : sizeList) {
                  if (size.getHeight() > maxHeight && size.getWidth() > maxWidth) {
                    continue;
                  }
                  filtered.add(size);
                }
              }

              // Last resort: every listed size is a candidate.
              if (filtered.isEmpty()) {
                logger.warn("大人，居然这都没有找到，我们就随便用一个最大的尺寸拍吧！");
                filtered.addAll(sizeList);
              }

              //选择一个面积最大的尺寸
              android.util.Size largest = Collections.max(filtered, new CompareSizesByArea());
              logger.debug("设置的尺寸：" + largest.getWidth() + ", " + largest.getHeight());
              // 获取保存图像的ImageReader
              mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
              // Completed JPEGs are delivered to mOnImageAvailableListener on the background
              // handler.
              mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

              //选择预览尺寸
              android.util.Size[] choices = map.getOutputSizes(SurfaceHolder.class);
              // Reuses the list for preview candidates taken from the SurfaceHolder output sizes,
              // filtered with the same three passes and caps as the JPEG size.
              filtered.clear();
              for (android.util.Size size : choices) {
                if (size.getHeight() > maxHeight || size.getWidth() > maxWidth) {
                  continue;
                }
                if (size.getHeight() * ratio.getWidth() / size.getWidth() == ratio.getHeight()) {
                  filtered.add(size);
                }
              }

              if (filtered.isEmpty()) {
                logger.warn("没有合适比例的拍照尺寸，尝试设置比例不一致的并且小于设置值的面积最大的尺寸");
                for (android.util.Size size : choices) {
                  if (size.getHeight() > maxHeight && size.getWidth() > maxWidth) {
                    continue;
                  }
                  filtered.add(size);
                }
              }

              if (filtered.isEmpty()) {
                logger.warn("大人，居然这都没有找到，我们就随便用一个最大的尺寸拍吧！");
                Collections.addAll(filtered, choices);
              }

              android.util.Size previewSize = Collections.max(filtered, new CompareSizesByArea());
              Camera2.this.mPreviewSize = Size.fromCamera2Size(previewSize);
              logger.debug("PreviewSize: {}", mPreviewSize);


              //选择视频的尺寸
              int videoHeight = suggestedVideoSize == null ? 1080 : suggestedVideoSize.getHeight();
              // Video defaults to 1920x1080. The first pass is capped at no more than 1920x1080
              // even for larger suggestions: 3840x2160 gives caps of 1920x1080, while 1280x720
              // gives 1280x720.
              int videoWidth = suggestedVideoSize == null ? 1920 : suggestedVideoSize.getWidth();
              choices = map.getOutputSizes(MediaRecorder.class);
              maxWidth = Math.min(1920, videoWidth);
              maxHeight = Math.min(1080, videoHeight);
              ArrayList<android.util.Size> videoSizes = new ArrayList<>();
              for (android.util.Size size : choices) {
                if (size.getHeight() > maxHeight || size.getWidth() > maxWidth) {
                  continue;
                }
                if (size.getHeight() * ratio.getWidth() / size.getWidth() == ratio.getHeight()) {
                  videoSizes.add(size);
                }
              }

              if (videoSizes.isEmpty()) {
                logger.warn("大人，居然这都没有找到，我们就随便用一个最大的尺寸**录视频**吧！");
                logger.warn("没有合适比例的录制尺寸，尝试设置比例不一致的并且小于设置值的面积最大的尺寸");
                // The fallback compares against the raw suggestion rather than the 1080p caps,
                // with the both-dimensions rule. A 3840x2160 suggestion can therefore yield a size
                // above 1080p here.
                for (android.util.Size size : choices) {
                  if (size.getHeight() > videoHeight && size.getWidth() > videoWidth) {
                    continue;
                  }
                  videoSizes.add(size);
                }
              }

              if (videoSizes.isEmpty()) {
                logger.warn("大人，居然这都没有找到，我们就随便用一个最大的尺寸拍吧！");
                Collections.addAll(videoSizes, choices);
              }

              largest = Collections.max(videoSizes, new CompareSizesByArea());

              Camera2.this.mVideoSize = Size.fromCamera2Size(largest);
              logger.debug("设置的**录制**尺寸：" + mVideoSize.getWidth() + ", " + mVideoSize.getHeight());

              // The return after onCameraSetUp stops the search, so later cameras with the same
              // facing are never considered.
              mCameraId = cameraId;
              onCameraSetUp();

              return;
            }
          }
        }
      });


    } catch (NullPointerException e) {
      logger.error("据说 Camera2 不支持的话，会抛空指针。", e);
    }
  }


  /**
   * Runs focus in two steps on the shared builder. First it stops repeating and sends one request
   * with the AF trigger set to CANCEL to clear any earlier focus state. Once that completes, it
   * repeats a request with the AF START and AE precapture START triggers, handled by
   * focusCallback, until a result is reported.
   */
  @Override
  protected void doAutoFocus() {
    try {
      captureSession.stopRepeating();

      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
      captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
          logger.debug("对焦前先取消之前的，成功: " + afState);

          try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Arms focusCallback; until this is false, it ignores every frame.
            focusedCallbackInvoked = false;
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), focusCallback, mBackgroundHandler);
          } catch (Exception e) {
            logger.warn("对焦处理失败", e);
            onAutoFocusFinished(false);
          }
        }
      }, mBackgroundHandler);
    } catch (CameraAccessException e) {
      logger.warn("对焦失败", e);
      onAutoFocusFinished(false);
    }
  }

  /**
   * True when no focus run is waiting for a result. It starts true so focusCallback stays silent
   * until a run is armed, and it limits onAutoFocusFinished to one call per run.
   */
  private boolean focusedCallbackInvoked = true;

  /**
   * Watches the AF state of each frame of a focus run and turns it into one success or failure.
   */
  private CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
    // Frames seen in scanning or inactive states, shared across those states and reset only in
    // invokeFocusCallback. Example: 5 INACTIVE frames followed by ACTIVE_SCAN frames fail on the
    // scan frame that brings the count to 21.
    private int inactiveCount = 0;

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
      Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
      // Frames keep arriving until stopRepeating takes effect, and frames before a run is armed
      // also land here; both are dropped.
      if (focusedCallbackInvoked) {
        return;
      }
      // A result without an AF state cannot be judged, so the run fails at once.
      if (afState == null) {
        invokeFocusCallback(false);
        return;
      }
      switch (afState) {
        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
          //transient state, 还要继续等.
          logger.warn("doFocus: ACTIVE_SCAN, transient state, wait for focusing.");
          inactiveCount++;
          if (inactiveCount > 20) {
            invokeFocusCallback(false);
          }
          break;
        // Passive focus is accepted as success without waiting for a lock.
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
          logger.warn("doFocus: PASSIVE_FOCUSED, should turns into FOCUSED_LOCKED after trigger.");
          invokeFocusCallback(true);
          break;
        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
          logger.debug("doFocus: FOCUSED_LOCKED");
          invokeFocusCallback(true);
          break;
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
          logger.warn("doFocus: PASSIVE_SCAN, should turns into FOCUSED_LOCKED or NOT_FOCUSED_LOCKED according to focus status.");
          inactiveCount++;
          if (inactiveCount > 20) {
            invokeFocusCallback(false);
          }
          break;
        // Passive unfocused fails at once rather than waiting for the trigger to lock.
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
          logger.warn("doFocus: PASSIVE_UNFOCUSED, should turns into NOT_FOCUSED_LOCKED after trigger.");
          invokeFocusCallback(false);
          break;
        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
          logger.warn("doFocus: INACTIVE, should turns into NOT_FOCUSED_LOCKED after trigger.");
          inactiveCount++;
          // INACTIVE allows 10 counted frames, while the scan states allow 20.
          if (inactiveCount > 10) {
            invokeFocusCallback(false);
          }
          break;
        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
          logger.debug("doFocus: NOT_FOCUSED_LOCKED");
          invokeFocusCallback(false);
          break;
        default:
          logger.error("Maybe an invalid AF state:{}", afState);
          invokeFocusCallback(false);
      }

    }

    // Reports once, then swaps the repeating request back to the preview callback with both
    // triggers at IDLE. Any tap regions stay on the builder until checkFocus or a focus-mode
    // change calls resetFocusRect.
    private void invokeFocusCallback(boolean success) {
      if (focusedCallbackInvoked) {
        return;
      }
      focusedCallbackInvoked = true;
      onAutoFocusFinished(success);
      inactiveCount = 0;
      try {
        captureSession.stopRepeating();
        // The repeating request carried TRIGGER_START (AF and AE precapture) on every frame;
        // switching both back to IDLE and to the preview callback ends the focus run.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Fits the preview texture to the view. It sets the aspect ratio, maps the view onto a buffer
   * rectangle centred on it, scales up by the larger ratio so the buffer fills the view, and
   * rotates by previewDirection - 90. Example: view 1080x1920, preview 1920x1080, direction 90.
   * The buffer rectangle is 1080x1920, identical to the view, the scale is max(1920/1920,
   * 1080/1080) = 1 and the rotation is 0, so the transform is identity.
   */
  @Override
  protected void onPreviewConfigurationChanged() {
    if (mTextureView == null || mPreviewSize == null || activity == null) {
      return;
    }
    int viewWidth = mTextureView.getWidth();
    int viewHeight = mTextureView.getHeight();

    updateRotation();

    // In portrait the width and height of mPreviewSize are swapped before they go to
    // setAspectRatio.
    if (isLandscape()) {
      mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
    } else {
      mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
    }

    Matrix matrix = new Matrix();
    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
    float centerX = viewRect.centerX();
    float centerY = viewRect.centerY();
    // For 90 and 270 the buffer rectangle uses swapped dimensions so it lines up with the view
    // before rotation.
    if (previewDirection == 90 || previewDirection == 270) {
      RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
      bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
      matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
      float scale = Math.max(
          (float) viewHeight / mPreviewSize.getWidth(),
          (float) viewWidth / mPreviewSize.getHeight());
      matrix.postScale(scale, scale, centerX, centerY);
    } else {
      RectF bufferRect = new RectF(0, 0, mPreviewSize.getWidth(), mPreviewSize.getHeight());
      bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
      matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
      float scale = Math.max(
          (float) viewHeight / mPreviewSize.getHeight(),
          (float) viewWidth / mPreviewSize.getWidth());
      matrix.postScale(scale, scale, centerX, centerY);
    }
    matrix.postRotate(previewDirection - 90, centerX, centerY);

    mTextureView.setTransform(matrix);
  }

  /**
   * Restores the template metering regions on AF, AE and AWB, and sends one request with the AF
   * trigger set to CANCEL. When it completes, it resumes the preview repeat with idle triggers.
   * Unlike the focus paths, it does not stop the current repeat first. Exceptions, such as a null
   * builder after close, are only printed.
   */
  private void resetFocusRect() {
    try {
      isFocusRegionsSet = false;

      MeteringRectangle[] meteringRectangleArr = initializedMeteringRectanglesArray;
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangleArr);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangleArr);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRectangleArr);

      // CANCEL releases whatever focus an earlier START trigger locked onto the tap regions.
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

      captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          super.onCaptureCompleted(session, request, result);

          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
          Integer afTrigger = result.get(CaptureResult.CONTROL_AF_TRIGGER);
          Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
          logger.debug("Reset Focus Rect: afState = {}, afTrigger = {}, focusDistance = {}", afState, afTrigger, focusDistance);

          try {

            // Without the reset to IDLE, every repeating frame would resend CANCEL (and any START
            // left on the precapture trigger).
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);
          } catch (CameraAccessException e) {
            e.printStackTrace();
          }
        }
      }, mBackgroundHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Same two-step sequence as doAutoFocus, but it first reapplies the stored capture settings and
   * installs the given rectangles as AF, AE and AWB regions. isFocusRegionsSet then lets
   * checkFocus restore the default regions later.
   */
  @Override
  protected void doFocusOnRect(final List<FocusingRect> focusingRects) {
    try {
      captureSession.stopRepeating();
      setUpCaptureConfigs(captureRequestBuilder);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
      captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
          Integer afTrigger = result.get(CaptureResult.CONTROL_AF_TRIGGER);
          logger.debug("FocusOnRect, 1. cancel trigger: afState = {}, afTrigger = {}", afState, afTrigger);
          try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            //设置局部对焦区域
            List<MeteringRectangle> rectangleList = new ArrayList<>(focusingRects.size());
            for (FocusingRect focusingRect : focusingRects) {
              rectangleList.add(focusingRect.toMeteringRectangle(previewDirection, currentZoomRect));
            }
            MeteringRectangle[] meteringRectanglesArray = rectangleList.toArray(new MeteringRectangle[rectangleList.size()]);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectanglesArray);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectanglesArray);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRectanglesArray);

            focusedCallbackInvoked = false;
            // Enables the focus-distance watch in repeatPreviewRequestCallback for these regions.
            isFocusRegionsSet = true;
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), focusCallback, mBackgroundHandler);
          } catch (Exception e) {
            logger.warn("对焦处理失败", e);
            // On failure the regions already placed on the builder are rolled back before the run
            // is reported as failed.
            resetFocusRect();
            onAutoFocusFinished(false);
          }
        }
      }, mBackgroundHandler);
    } catch (Exception e) {
      logger.warn("对焦失败", e);
      onAutoFocusFinished(false);
    }
  }

  /**
   * Builds a new TEMPLATE_PREVIEW builder and a session holding both the preview surface and the
   * JPEG reader surface, so a still capture needs no reconfiguration. Settings carried in fields
   * (focusMode, exposureMode, currentZoomRect) are reapplied through setUpCaptureConfigs, while
   * tap regions set on the old builder are gone.
   */
  @Override
  protected void doStartPreview() {
    try {
      final SurfaceTexture texture = mTextureView.getSurfaceTexture();
      texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
      Surface previewSurface = new Surface(texture);
      captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

      try {
        // Saves the template's own AF regions as the baseline that resetFocusRect restores.
        initializedMeteringRectanglesArray = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
      } catch (Exception ignore) {
        ignore.printStackTrace();
      }

      captureRequestBuilder.addTarget(previewSurface);
      // Cleared before the session exists, so the first frame of this session fires
      // onPreviewStarted.
      isPreviewStarted = false;
      // A null handler means the session callbacks run on the calling thread's looper, not on
      // mBackgroundHandler.
      mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
              Log.d(TAG, "onConfigured: " + mCameraDevice);
              // The device may have closed while the session was configuring; then the session is
              // not stored or used.
              if (mCameraDevice != null) {
                captureSession = cameraCaptureSession;
                // Wrapping in CameraAccessTask sends a CameraAccessException from
                // setRepeatingRequest into the permission-and-retry path.
                new CameraAccessTask() {
                  @Override
                  public void doTask() throws CameraAccessException {
                    try {
                      setUpCaptureConfigs(captureRequestBuilder);
                      captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);

                    } catch (IllegalStateException e) {
                      e.printStackTrace();
                      logger.warn("This Capture Session has been closed, maybe recording? or Camera closed? Do nothing.");
                    }
                  }
                }.run();

              } else {
                logger.warn("Camera has been shutdown. Do nothing.");
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
              logger.warn("初始化预览参数失败!!!搞笑呢。。");
              // A failed configuration schedules the whole of doStartPreview again after
              // RETRY_DELAY, with no limit on attempts.
              doCameraTask(RETRY_DELAY, new Runnable() {
                @Override
                public void run() {
                  doStartPreview();
                }
              });
            }
          }, null);
    } catch (Exception e) {
      logger.debug("Set up preview failed. ", e);
    }
  }

  /**
   * First sends one request from the shared builder with the AE precapture trigger at START. When
   * it completes, it stops the preview repeat and captures a TEMPLATE_STILL_CAPTURE request into
   * the JPEG reader, with JPEG orientation set to previewDirection. The bytes then arrive through
   * mOnImageAvailableListener. Returns silently without an activity or device.
   */
  @Override
  protected void doTakePicture() {
    try {
      if (activity == null || mCameraDevice == null) {
        return;
      }
      // 先触发自动曝光预测量
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
      captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          super.onCaptureCompleted(session, request, result);
          try {
            // A separate builder, so still-only settings such as JPEG orientation never reach the
            // shared preview builder.
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            setUpCaptureConfigs(captureBuilder);
            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, previewDirection);

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

              @Override
              public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                logger.warn("拍照失败，原因：" + failure.getReason());
                Camera2.super.onPictureTakenError();
              }

              @Override
              public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                logger.debug("拍照成功");

              }
            };

            // The preview repeat is stopped before the still request is queued, and it is not
            // restarted here.
            captureSession.stopRepeating();

            captureSession.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);
          } catch (CameraAccessException e) {
            logger.error("拍照失败", e);
            //访问相机失败时重新请求权限
            requestPermissions().subscribe(new Action1<Boolean>() {
              @Override
              public void call(Boolean aBoolean) {
                // Permission outcome: null (already granted) gives onPictureTakenError, true
                // retries the whole capture, and false moves to CREATED and reports error 999.
                if (aBoolean == null) {
                  logger.debug("本来就有权限，这下傻了吧。");
                  onPictureTakenError();
                } else if (aBoolean) {
                  logger.debug("请求权限成功，运行指定任务。");
                  doTakePicture();
                } else {
                  logger.debug("请求权限失败，关闭相机。");
                  moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
                  onCameraError(999);
                }
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                logger.debug("请求权限失败，关闭相机。");
                moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
                onCameraError(999);
              }
            });
          }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
          super.onCaptureFailed(session, request, failure);
          logger.warn("CONTROL_AE_PRECAPTURE_TRIGGER failed.");
        }
      }, mBackgroundHandler);

    } catch (CameraAccessException e) {
      logger.error("拍照失败", e);
      //访问相机失败时重新请求权限
      requestPermissions().subscribe(new Action1<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {
          if (aBoolean == null) {
            logger.debug("本来就有权限，这下傻了吧。");
            onPictureTakenError();
          } else if (aBoolean) {
            logger.debug("请求权限成功，运行指定任务。");
            doTakePicture();
          } else {
            logger.debug("请求权限失败，关闭相机。");
            moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
            onCameraError(999);
          }
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          logger.debug("请求权限失败，关闭相机。");
          moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
          onCameraError(999);
        }
      });
    }
  }

  /**
   * Stores the mode even when the camera is unavailable, so the next setUpCaptureConfigs applies
   * it. When the camera is open, it writes the AF mode to the builder; resetFocusRect then clears
   * regions and submits it, because setupFocusMode alone submits nothing.
   */
  @Override
  protected void doSetFocusMode(int mode) {
    if (focusMode == mode) {
      return;
    }
    focusMode = mode;
    if (isCameraNotAvailable()) {
      return;
    }

    try {
      setupFocusMode(captureRequestBuilder);
      resetFocusRect();

      // The new repeating request goes to the preview callback, not focusCallback, so a run in
      // progress is reported as failed here.
      if (isCameraFocusing()) {
        onAutoFocusFinished(false);  //把当前的失败掉
        logger.warn("focusing when focus mode changed, report focus finished.");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getFocusMode() {
    return focusMode;
  }

  /**
   * Copies the stored AE mode, AF mode, automatic AWB and the current crop rectangle onto any
   * builder. The preview, recording, still and focus requests all pass through it.
   */
  private void setUpCaptureConfigs(CaptureRequest.Builder captureBuilder) {
    //设置曝光、对焦、自动白平衡和裁剪区域
    setupFlashMode(captureBuilder);
    setupFocusMode(captureBuilder);
    captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, currentZoomRect);
  }

  /**
   * Maps focusMode to CONTROL_AF_MODE. The library's infinity mode, which the device does not
   * list, becomes AF off with a lens distance of 0.
   */
  private void setupFocusMode(CaptureRequest.Builder captureBuilder) {
    int target = focusMode;
    if (focusMode == CameraOptions.CAMEAR_FOCUS_MODE_INFINITY) {
      target = CaptureRequest.CONTROL_AF_MODE_OFF;  // 关闭自动对焦，固定在无穷远
      captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0F);
    } else {
      // Any other mode gets distance 1; the device uses a manual distance only while AF mode is
      // OFF.
      captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 1F);
    }
    logger.debug("Set focus mode = {}", target);
    captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, target);
  }

  /**
   * Flash is controlled here through CONTROL_AE_MODE, so exposureMode values are camera2 AE modes.
   */
  private void setupFlashMode(CaptureRequest.Builder captureBuilder) {
    captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, exposureMode);
  }

  /**
   * Lists the device's AF modes plus the library's infinity mode, which setupFocusMode translates.
   * It returns an empty list when the camera is unavailable or any lookup fails.
   */
  @Override
  public List<Integer> getSupportedFocusModes() {
    if (isCameraAvailable()) {
      try {
        CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        List<Integer> list = new ArrayList<>();
        for (int mode : modes) {
          list.add(mode);
        }

        //对实现进行一次扩展
        list.add(CameraOptions.CAMEAR_FOCUS_MODE_INFINITY);
        return list;
      } catch (Exception e) {
        logger.error("Failed to get supported focus modes.", e);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void closeFlashManual() {
  }

  @Override
  public void openFlashManual() {
  }

  /**
   * Stores the mode for later requests; if the camera is open, it rewrites the AE mode and
   * resubmits the preview repeat with it.
   */
  @Override
  protected void doSetExposureMode(int mode) {
    if (exposureMode == mode) {
      return;
    }
    exposureMode = mode;

    if (isCameraNotAvailable()) {
      return;
    }

    try {
      setupFlashMode(captureRequestBuilder);
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The device's AE modes as a list; empty when the camera is unavailable or the lookup fails.
   */
  @Override
  public List<Integer> getSupportedExposureModes() {
    if (isCameraAvailable()) {
      try {
        CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

        List<Integer> list = new ArrayList<>();
        for (int mode : modes) {
          list.add(mode);
        }
        return list;
      } catch (Exception e) {
        logger.error("Failed to get supported flash modes.", e);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Clamps the level to 0..maxZoom, converts it to a scale and crops a centred rectangle of the
   * active array. Example: maxScale 8 gives log2 3, so level 33 gives scale 2^(33*3/99) = 2. A
   * 4000x3000 array then gets crop 1000,750 to 3000,2250.
   */
  @Override
  public void doSetZoom(int zoom) {
    if (isCameraNotAvailable()) {
      return;
    }

    try {
      CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
      Rect m = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

      int formattedZoom = formatZoom(zoom);
      float scale = toScale(formattedZoom);
      Rect zoomRect = new Rect();
      int cropW = (int) ((m.right) / scale);
      int cropH = (int) ((m.bottom) / scale);

      zoomRect.left = m.centerX() - cropW / 2;
      zoomRect.right = m.centerX() + cropW / 2;
      zoomRect.top = m.centerY() - cropH / 2;
      zoomRect.bottom = m.centerY() + cropH / 2;

      captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

      // Kept in the field so setUpCaptureConfigs and the focus rectangle conversion use the same
      // crop.
      currentZoomRect = zoomRect;
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);

      // Listeners get both the clamped level and the scale truncated to two decimals.
      onZoomChanged(formattedZoom);
      onScaleChanged(roundScale(scale));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Inverts the crop: active array width over crop width gives the scale, and toZoom gives the
   * level. It returns 0 when the camera is unavailable or a lookup fails.
   */
  @Override
  public int getZoom() {
    if (isCameraAvailable()) {
      try {
        CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
        Rect m = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect zoomRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

        // Example: 4000 over a 2000-wide crop is scale 2, which maps to a level near 33; the int
        // cast truncates.
        float scale = m.width() * 1.0f / zoomRect.width();
        return toZoom(scale);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Reads the crop back from the builder (or the full array if it is unset) and converts it to a
   * level. It adds dz, clamps, and rebuilds a centred crop from maxZoomRect. Example: level 33
   * with dz 10 becomes 43; dz -50 clamps to 0, which is scale 1 and the full array.
   */
  @Override
  public void doZoomBy(int dz) {
    if (isCameraNotAvailable()) {
      return;
    }

    try {

      // This local shadows the field; the field is updated through this.currentZoomRect below.
      Rect currentZoomRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
      if (currentZoomRect == null) {
        currentZoomRect = new Rect(maxZoomRect);
      }

      int zoom = toZoom(maxZoomRect.width() * 1.0f / currentZoomRect.width());
      zoom = formatZoom(zoom + dz);
      float scale = toScale(zoom);

      Rect zoomRect = new Rect();
      int cropW = (int) ((maxZoomRect.width()) / scale);
      int cropH = (int) ((maxZoomRect.height()) / scale);

      zoomRect.left = maxZoomRect.centerX() - cropW / 2;
      zoomRect.right = maxZoomRect.centerX() + cropW / 2;
      zoomRect.top = maxZoomRect.centerY() - cropH / 2;
      zoomRect.bottom = maxZoomRect.centerY() + cropH / 2;

      captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

      this.currentZoomRect = zoomRect;
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);

      onZoomChanged(zoom);
      onScaleChanged(roundScale(scale));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * log2 of the device's maximum digital zoom; -1 until initMaxZoom reads it.
   */
  private double maxZoomLog2 = -1;
  /**
   * The sensor active array, which every crop is centred in and sized from.
   */
  private Rect maxZoomRect;
  /**
   * The highest zoom level: 99 whenever the maximum zoom is above 1 (toZoom of maxScale divides a
   * value by itself), and 0 when it is exactly 1 (0/0 is NaN, cast to 0). -1 until it is known.
   */
  private int maxZoom = -1;
  private float maxScale = 1;
  /**
   * The crop sent with every request; reset to the full array on each open.
   */
  private Rect currentZoomRect;

  @Override
  public int getMaxZoom() {
    return maxZoom;
  }

  @Override
  public float getMaxScale() {
    return maxScale;
  }

  /**
   * Scale truncated to two decimals; 1 when the camera is unavailable or a lookup fails.
   */
  @Override
  public float getScale() {
    if (isCameraAvailable()) {
      try {
        CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
        Rect m = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect zoomRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

        // Integer math truncates: 4000*100/3000 = 133, returned as 1.33.
        int scaleInt = m.width() * 100 / zoomRect.width();
        return scaleInt / 100.0f;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return 1;
  }

  /**
   * Clamps the scale to 1..maxScale and crops a centred rectangle of that scale. Example: 1.5 on a
   * 4000x3000 array gives crop 2666x2000, so left 667, right 3333, top 500 and bottom 2500.
   */
  @Override
  public void doSetScale(float scale) {
    if (isCameraNotAvailable()) {
      return;
    }

    try {
      scale = formatScale(scale);
      Rect zoomRect = new Rect();
      int cropW = (int) ((maxZoomRect.width()) / scale);
      int cropH = (int) ((maxZoomRect.height()) / scale);

      zoomRect.left = maxZoomRect.centerX() - cropW / 2;
      zoomRect.right = maxZoomRect.centerX() + cropW / 2;
      zoomRect.top = maxZoomRect.centerY() - cropH / 2;
      zoomRect.bottom = maxZoomRect.centerY() + cropH / 2;

      captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

      this.currentZoomRect = zoomRect;
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), repeatPreviewRequestCallback, mBackgroundHandler);

      // The level reported is derived back from the clamped scale and truncated by toZoom.
      onZoomChanged(toZoom(scale));
      onScaleChanged(roundScale(scale));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public String description() {
    return "API_2 " + isCameraAvailable();
  }

  private double getMaxZoomLog2() {
    return maxZoomLog2;
  }

  /**
   * Called in onOpened before preview or onCameraOpen, so the crop rectangle exists when
   * setUpCaptureConfigs first runs.
   */
  private void initMaxZoom() {
    try {
      CameraCharacteristics characteristics = getManager().getCameraCharacteristics(mCameraId);
      maxZoomRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      // Every open starts unzoomed, whatever zoom was in effect before.
      currentZoomRect = new Rect(maxZoomRect);

      Float zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
      // Without a reported maximum, the three zoom limits keep their previous values (initially
      // -1, -1 and 1).
      if (zoom != null) {
        maxZoomLog2 = log2(zoom);
        maxZoom = toZoom(zoom);
        maxScale = zoom;
      }
      logger.debug("maxZoom: {}, maxScale: {}", maxZoom, maxScale);

    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Spreads levels 0..99 logarithmically over 1..maxScale, so equal level steps are equal ratio
   * steps. Example: maxScale 4 (log2 2) and scale 2 give 49.5, truncated to 49.
   */
  private int toZoom(float scale) {
    return (int) (log2(scale) / getMaxZoomLog2() * ZOOM_SCALER);
  }

  /**
   * Inverse of toZoom: with maxScale 4, level 49 gives 2^(98/99), about 1.986.
   */
  private float toScale(int zoom) {
    return (float) Math.pow(2, zoom * getMaxZoomLog2() / ZOOM_SCALER);
  }

  /**
   * Clamps to 0..maxZoom.
   */
  private int formatZoom(int zoom) {
    return Math.min(Math.max(zoom, 0), getMaxZoom());
  }

  /**
   * Clamps to 1..maxScale.
   */
  private float formatScale(float scale) {
    return Math.min(Math.max(scale, 1), getMaxScale());
  }

  /**
   * Number of zoom steps above level 0, so the levels run 0 to 99.
   */
  private static final int ZOOM_SCALER = 99;

  /**
   * Natural-log ratio; 1 gives 0.
   */
  private static double log2(float number) {
    return Math.log(number) / Math.log(2);
  }

  private CameraManager manager;

  /**
   * Created on first use from activity, so activity must be set by then.
   */
  private CameraManager getManager() {
    if (manager == null) {
      manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }
    return manager;
  }

  /**
   * Runs the task at once on the calling thread; no handler is involved.
   */
  private void runCameraAccessTask(CameraAccessTask task) {
    task.run();
  }

  /**
   * Truncates toward zero to two decimals: 1.986 becomes 198, returned as 1.98.
   */
  private float roundScale(float scale) {
    int scaleInt = (int) (scale * 100.0f);
    return scaleInt / 100.0f;
  }

  /**
   * Runs doTask and handles only CameraAccessException, by requesting permissions. Other
   * exceptions reach the caller of run().
   */
  private abstract class CameraAccessTask implements Runnable {

    @Override
    public void run() {
      try {
        doTask();
      } catch (CameraAccessException e) {
        //访问相机失败时重新请求权限
        requestPermissions().subscribe(new Action1<Boolean>() {
          @Override
          public void call(Boolean aBoolean) {
            // Null means permission was already held, so the failure is treated as a broken device
            // and the camera is reset.
            if (aBoolean == null) {
              logger.debug("有权限还失败？重启吧！");
              doResetCamera();
            } else if (aBoolean) {
              // After permission is granted the task is retried once directly.
              try {
                CameraAccessTask.this.doTask();
              } catch (CameraAccessException e) {
                logger.warn("没有权限？还是说别的？", e);
                // A second failure schedules the whole task, permission handling included, after
                // RETRY_DELAY.
                doCameraTask(RETRY_DELAY, CameraAccessTask.this);
              }
            } else {
              logger.debug("请求权限失败，关闭相机。");
              moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
              onCameraError(999);
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            logger.debug("请求权限失败，关闭相机。");
            moveToState(CameraState.CREATED.info("没有权限"));  //先更新状态
            onCameraError(999);
          }
        });
      }
    }

    public abstract void doTask() throws CameraAccessException;
  }
}
