/*
 * Rotates every image by the camera direction seen on the first call, handing a copy of each image
 * carrying that direction to an AutoRotateProcessor, so the camera direction of later calls is
 * ignored.
 */
package com.tencent.jasmine.camera.core.processor;

/**
 * 根据初次方向值，调整
 */
public class FixedRotateProcessor implements ImageProcessor {
    /**
     * -1 means not yet captured; if the first direction itself is -1, capture repeats on the next
     * call.
     */
    private int initedDirection = -1;
    private AutoRotateProcessor rotateProcessor = new AutoRotateProcessor();

    @Override
    public byte[] processImage(ImageData imageData) {
        if (initedDirection == -1) {
            initedDirection = imageData.getCameraDirection();
        }
        return rotateProcessor.processImage(newImageData(imageData));
    }

    private ImageData newImageData(ImageData imageData) {
        return new ImageData(imageData.getData(),
                imageData.getLatitude(),
                imageData.getLongitude(),
                imageData.getPreviewSize(),
                initedDirection,
                imageData.getApiType());
    }
}
