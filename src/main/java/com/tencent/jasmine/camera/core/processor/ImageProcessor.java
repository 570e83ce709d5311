package com.tencent.jasmine.camera.core.processor;

/**
 * 拍照后处理 JPEG（转正、写入位置等），返回最终的 JPEG。
 */
public interface ImageProcessor {
    byte[] processImage(ImageData imageData);
}
