/*
 * Returns the input JPEG bytes as they are, with no rotation or metadata change.
 */
package com.tencent.jasmine.camera.core.processor;

/**
 * 原样返回
 */
public class DummyProcessor implements ImageProcessor {
    @Override
    public byte[] processImage(ImageData imageData) {
        return imageData.getData();
    }
}
