package com.tencent.jasmine.camera.core.processor;

public class ImageProcessorFactory {
    /**
     * Maps mode 0–3 to a processor. Each call returns a new instance, so FixedRotateProcessor
     * state starts fresh.
     */
    public static ImageProcessor getProcessor(int pictureRotateMode) {
        switch (pictureRotateMode) {
            case 0:
                return new DummyProcessor();
            case 1:
                return new AutoRotateProcessor();
            case 2:
                return new ExifRotateProcessor();
            case 3:
                return new FixedRotateProcessor();
            default:
                // Any other mode is rejected here rather than falling back to a default.
                throw new IllegalArgumentException("PictureRotateMode: " + pictureRotateMode + " is not supported.");
        }
    }
}
