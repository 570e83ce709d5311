/*
 * Extends Camera1 so still pictures come from the preview stream rather than the camera's own
 * capture, unless useOriginalTakePic is set. doStartPreview sizes and queues the preview buffers
 * and installs a buffered preview callback. doTakePicture only raises the takeNow flag; the next
 * frame that reaches the callback is encoded to JPEG and passed to onPictureTaken. The callback
 * also keeps the latest frame in frameData and hands each buffer back to the camera so frames keep
 * arriving. Reset and close drop frameData, so the next preview start allocates and queues fresh
 * buffers.
 */
package com.tencent.jasmine.camera.core.api1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.tencent.jasmine.camera.CameraConst;
import com.tencent.jasmine.camera.api.CameraOptions;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Camera1Preview extends Camera1 {

    private static final Logger logger = LoggerFactory.getLogger(Camera1Preview.class);

    private Camera.Size previewSize;

    private int previewSizeInt;

    private Camera.PreviewCallback previewCallback;

    /**
     * Latest preview frame; doStartPreview also checks its length to decide whether the queued
     * buffers still match the preview size.
     */
    private byte[] frameData = null;

    private boolean useOriginalTakePic = false;

    public boolean isUseOriginalTakePic() {
        return useOriginalTakePic;
    }

    public Camera1Preview setUseOriginalTakePic(boolean useOriginalTakePic) {
        this.useOriginalTakePic = useOriginalTakePic;
        return this;
    }

    /**
     * Set by doTakePicture and cleared by the preview callback, so one request converts one frame.
     */
    private boolean takeNow = false;

    private long takeNowTime = 0;

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }


    public Camera1Preview(CameraOptions option) {
        super(option);
        setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera1) {
                // 拍照
                if (takeNow) {
                    // Cleared first, so only the first frame after the request is converted; later
                    // frames skip this branch until doTakePicture sets the flag again.
                    takeNow = false;
                    logger.debug("onPreviewFrame() called with: data = [" + bytes + "]"
                            + "takeNow diff:" + (System.currentTimeMillis() - takeNowTime));
                    onPictureTaken(convertPictureData(bytes));
                }
                // 以下是画面数据
                frameData = bytes;
                if (cameraInternal != null) {
                    // With setPreviewCallbackWithBuffer the camera delivers a frame only into a
                    // queued buffer. Handing each buffer back here keeps frames coming; without
                    // it, delivery stops once the queued buffers are used up.
                    cameraInternal.addCallbackBuffer(bytes);
                }
            }
        });
    }

    /**
     * Returns null when no camera is open or when reading the parameters throws; callers then fall
     * back to defaults.
     */
    public Camera.Parameters getParameters() {
        if (cameraInternal == null) {
            return null;
        }
        Camera.Parameters params = null;
        try {
            params = cameraInternal.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void doStartPreview() {
        logger.debug("doStartPreview() called with: ");

        if (getParameters() == null) {
            previewSize = null;
            previewSizeInt = 2560 * 2160;
        } else {
            previewSize = getParameters().getPreviewSize();
            logger.debug("he preview is width:  " + previewSize.width + " height: "
                    + previewSize.height);
            // w * h * 3 / 2 is the byte count of a 4:2:0 YUV frame such as NV21, at 12 bits per
            // pixel. For example, 1280x720 gives 1280 * 720 * 3 / 2 = 1382400 bytes.
            previewSizeInt = previewSize.width * previewSize.height * 3 / 2;
        }
        // Buffers are allocated and queued only when the size changed or after reset or close set
        // frameData to null. A restart at the same size reuses the buffers already queued.
        if (frameData == null || frameData.length != previewSizeInt) {
            frameData = new byte[previewSizeInt];
            logger.debug("doStartPreview() called with: new frameData " + frameData);
            if (cameraInternal != null) {
                // One ByteBuf is used by previewCallback to deliver data
                cameraInternal.addCallbackBuffer(frameData);
                // The other ByteBuf can be used for saving media data (image or video).
                cameraInternal.addCallbackBuffer(new byte[previewSizeInt]);
            }
        }

        if (previewCallback != null && cameraInternal != null) {
            // Installed before super.doStartPreview starts the preview, so it is in place for the
            // first frame.
            cameraInternal.setPreviewCallbackWithBuffer(previewCallback);
        }

        super.doStartPreview();
    }

    @Override
    protected void doResetCamera() {
        logger.debug("doResetCamera() called with: ");
        frameData = null;
        super.doResetCamera();
    }

    @Override
    protected void doCloseCamera() {
        logger.debug("doCloseCamera() called with: ");
        frameData = null;
        super.doCloseCamera();
    }

    @Override
    protected void doTakePicture() {
        logger.debug("★doTakePicture() called with: useOriginalTakePic:" + useOriginalTakePic);

        // useOriginalTakePic routes the request to Camera1's own capture. Otherwise the next
        // preview frame serves it, and takeNowTime lets the callback log the delay.
        if (useOriginalTakePic) {
            super.doTakePicture();
        } else {
            takeNowTime = System.currentTimeMillis();
            logger.info("doTakePicture() called with: takeNow " + takeNowTime);
            takeNow = true;
        }
    }

    /**
     * convert  bytes  to jpg  bytes.
     */
    private byte[] convertPictureData(byte[] data) {
        // Falls back to the CameraConst default size and NV21 when the parameters cannot be read.
        // The width, height and format must match the frame's layout for YuvImage to read the
        // buffer correctly.
        Camera.Parameters params = getParameters();
        int width = CameraConst.DEFAULT_PREVIEW_SIZE_WIDTH;
        int height = CameraConst.DEFAULT_PREVIEW_SIZE_HEIGHT;
        int fmt = ImageFormat.NV21;
        if (params != null) {
            width = params.getPreviewSize().width;
            height = params.getPreviewSize().height;
            fmt = params.getPreviewFormat();
        }

        // now is preview size  but can be jpeg size.
        YuvImage image = new YuvImage(data, fmt, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the whole frame. YuvImage accepts only the NV21 and YUY2 formats, so any
        // other preview format makes its constructor throw, and compressToJpeg accepts a quality
        // from 0 to 100.
        image.compressToJpeg(new Rect(0, 0, width, height), CameraConst.PICTURE_COMPRESSRATE, out);
        logger.debug("PICTURE_COMPRESSRATE " + CameraConst.PICTURE_COMPRESSRATE);

        return out.toByteArray();
    }

    @Override
    public String description() {
        // Yields API_1_P_original or API_1_P_preview, depending on which capture path is active.
        return "API_1_P" + (useOriginalTakePic ? "_original" : "_preview");
    }
}
