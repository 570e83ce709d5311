/*
 * Wraps one MediaRecorder that records H.264 video, with optional AAC microphone audio, into an
 * MPEG-4 file. The chained setters only cache settings. prepare() applies them to the
 * MediaRecorder in the order it requires and then prepares it; start() and stop() then run one
 * recording. The isStarted and isStopped flags block a second start or stop until reset() clears
 * the MediaRecorder and the cached settings. release() frees the recorder for good. Info events
 * are routed through infoCallbacks, a SparseArray of listener lists keyed by event code, which
 * prepare() fills for the duration limit.
 */
package com.tencent.jasmine.camera.core.media;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple unified media recorder.
 */
public class SimpleRecorder {

    private static final Logger logger = LoggerFactory.getLogger(SimpleRecorder.class);

    private String path;
    private boolean isAudioEnabled = false;
    /**
     * -1 marks frame rate, size, orientation, source and duration as not set. prepare() skips
     * frame rate, orientation and duration while they stay -1.
     */
    private int frameRate = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int orientationHint = -1;
    private int videoSource = -1;
    private Camera camera;
    private int maxVideoDuration = -1;
    /**
     * Lists of listeners keyed by MediaRecorder info code; processInfoEvent calls every listener
     * registered under the code of an incoming event.
     */
    private SparseArray<List<MediaRecorder.OnInfoListener>> infoCallbacks = new SparseArray<>();

    /**
     * Created once per instance and reused across reset(); after release() it cannot be used
     * again.
     */
    private final MediaRecorder mediaRecorder;
    private boolean isStarted = false;
    private boolean isStopped = false;
    private OnMaxDurationReached maxDurationReachedCallback;

    public SimpleRecorder() {
        this.mediaRecorder = new MediaRecorder();
    }

    public SimpleRecorder path(String path) {
        this.path = path;
        try {
            File file = new File(path);
            File parentFile = file.getParentFile();
            // For a path with no parent directory, getParentFile returns null. The resulting
            // exception is caught and printed, and the path stays stored either way.
            if (!parentFile.exists()) parentFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public SimpleRecorder audioEnabled(boolean isAudioEnabled) {
        this.isAudioEnabled = isAudioEnabled;
        return this;
    }

    public SimpleRecorder frameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public SimpleRecorder videoWidth(int width) {
        this.videoWidth = width;
        return this;
    }

    public SimpleRecorder videoHeight(int height) {
        this.videoHeight = height;
        return this;
    }

    public SimpleRecorder orientationHint(int orientationHint) {
        this.orientationHint = orientationHint;
        return this;
    }

    public SimpleRecorder maxVideoDuration(int duration, OnMaxDurationReached callback) {
        this.maxVideoDuration = duration;
        this.maxDurationReachedCallback = callback;
        return this;
    }

    public SimpleRecorder videoSource(int videoSource) {
        this.videoSource = videoSource;
        return this;
    }

    public SimpleRecorder camera(Camera camera) {
        // This camera is only for SOURCE_CAMERA
        this.camera = camera;
        return this;
    }

    public String getPath() {
        return path;
    }

    /**
     * MediaRecorder provides this surface only for VideoSource.SURFACE, and only between prepare()
     * and start().
     */
    public Surface getSurface() {
        return mediaRecorder.getSurface();
    }

    public void prepare() throws IOException {
        // For a camera source, the camera must be unlocked and handed to MediaRecorder before any
        // source is set, or MediaRecorder cannot take control of it.
        if (videoSource == MediaRecorder.VideoSource.CAMERA) {
            if (camera == null) {
                throw new IllegalStateException(
                        "Camera cannot be null when videoSource equals VideoSource.CAMERA!");
            } else {
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }
        }

        // Sources have to be set before setOutputFormat, and the encoders, size and frame rate
        // after it, so these calls must keep this order.
        if (isAudioEnabled) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(videoSource);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);

        try {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            // Derives the bit rate from the 720p profile. A profile reporting 12000000 bps at 30
            // fps gives 12000000 * 8 / 30 = 3200000. If this fails, the error is logged and
            // preparation goes on without an explicit bit rate.
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate * 8 / profile.videoFrameRate);
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("media recorder error:", e);
        }

        if (frameRate != -1) {
            mediaRecorder.setVideoFrameRate(frameRate);
        }
        mediaRecorder.setVideoSize(videoWidth, videoHeight);

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isAudioEnabled) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        // Registered before the check below, so a duration limit alone is enough to install the
        // info listener.
        if (maxVideoDuration != -1) {
            mediaRecorder.setMaxDuration(maxVideoDuration);
            registerInfoEvent(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                    new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            // Call the callback, and let the client handle the stop logic.
                            maxDurationReachedCallback.onMaxDurationReached(path);
                        }
                    });
        }

        if (orientationHint != -1) {
            mediaRecorder.setOrientationHint(orientationHint);
        }

        // The info listener is installed only when some event code has a registered callback; each
        // event is then dispatched through processInfoEvent.
        if (infoCallbacks != null && infoCallbacks.size() > 0) {
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    logger.debug("onInfo() called with: mr = [" + mr + "], what = ["
                            + what + "], extra = [" + extra + "]");
                    Log.e("video", "info 回调：" + Thread.currentThread().getId());
                    processInfoEvent(mr, what, extra);
                }
            });
        }

        // Errors are only logged; the start and stop flags are left as they are.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                logger.debug("onError() called with: mr = [" + mr + "], what = ["
                        + what + "], extra = [" + extra + "]");
            }
        });

        // After this the recorder is prepared and start() may be called.
        mediaRecorder.prepare();
    }

    public void reset() {
        // Returns MediaRecorder to its initial state and clears the cached settings and info
        // listeners, so every option must be set again before the next prepare().
        // maxVideoDuration and its callback are kept.
        mediaRecorder.reset();
        infoCallbacks.clear();
        resetConfigurations();
    }

    public void start() {
        logger.debug("MediaRecorder is due to START right now: started?{}, stopped?{}",
                isStarted, isStopped);
        // A stopped recorder cannot start directly; reset() must clear the flags and settings, and
        // prepare() must run again first.
        if (isStopped) {
            logger.warn("MediaRecorder has been stopped, to reuse the instance "
                    + "you must call reset() first.");
        } else if (isStarted) {
            logger.warn("MediaRecorder has been started before.");
        } else {
            mediaRecorder.start();
            isStarted = true;
        }
    }

    public void stop() {
        logger.debug("MediaRecorder is due to STOP right now:  started?{}, stopped?{}",
                isStarted, isStopped);
        if (isStopped) {
            logger.warn("MediaRecorder has been stopped, "
                    + "and this method takes no effects until reset() called.");
        } else {
            if (isStarted) {
                // Info callbacks are dropped once recording ends, so a later prepare() registers a
                // fresh set instead of adding to the old one.
                mediaRecorder.stop();
                if (infoCallbacks != null && infoCallbacks.size() > 0) {
                    infoCallbacks.clear();
                }
            } else {
                // MediaRecorder.stop without a prior start would throw IllegalStateException, so
                // only the flag is set here.
                logger.warn("MediaRecorder is stopped now although it hasn't been started ever before, "
                        + "start method won't take any effects until reset() called.");
            }
            // Set in both branches, so any stop locks the instance until reset().
            isStopped = true;
        }
    }

    public void release() {
        // Frees the native recorder; no method of this instance should be called afterwards.
        mediaRecorder.release();
    }

    private void registerInfoEvent(int event, MediaRecorder.OnInfoListener callback) {
        // Lists are created lazily per event code. Registering the same listener twice makes it
        // run twice per event.
        List<MediaRecorder.OnInfoListener> callbacks = infoCallbacks.get(event);
        if (callbacks == null) {
            List<MediaRecorder.OnInfoListener> callbackList = new LinkedList<>();
            callbackList.add(callback);
            infoCallbacks.put(event, callbackList);
        } else {
            callbacks.add(callback);
        }
    }

    private void processInfoEvent(MediaRecorder mr, int what, int extra) {
        List<MediaRecorder.OnInfoListener> callbacks = infoCallbacks.get(what);
        // Codes with no registered listener are ignored.
        if (callbacks == null) return;
        for (MediaRecorder.OnInfoListener callback : callbacks) {
            callback.onInfo(mr, what, extra);
        }
    }

    /**
     * Clears the start and stop flags along with the cached settings, which is what lets start()
     * work again after a stop.
     */
    private void resetConfigurations() {
        isStarted = false;
        isStopped = false;
        isAudioEnabled = false;
        frameRate = -1;
        videoWidth = -1;
        videoHeight = -1;
        orientationHint = -1;
        videoSource = -1;
        camera = null;
        path = null;
    }

    public interface OnMaxDurationReached {

        /**
         * Receives the output path of the recording whose duration limit was reached.
         */
        void onMaxDurationReached(String path);
    }
}
