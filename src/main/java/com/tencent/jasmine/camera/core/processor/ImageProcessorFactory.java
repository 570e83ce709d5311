/*
 * Maps a picture rotate mode constant to a new processor on every call and throws
 * IllegalArgumentException for any other value.
 */
package com.tencent.jasmine.camera.core.processor;

import com.tencent.jasmine.camera.api.CameraOptions;

public class ImageProcessorFactory {
    public static ImageProcessor getProcessor(int pictureRotateMode) {
        switch (pictureRotateMode) {
            case CameraOptions.PICTURE_ROTATE_MODE_NONE:
                return new DummyProcessor();
            case CameraOptions.PICTURE_ROTATE_MODE_AUTO:
                return new AutoRotateProcessor();
            case CameraOptions.PICTURE_ROTATE_MODE_USE_EXIF_ONLY:
                return new ExifRotateProcessor();
            case CameraOptions.PICTURE_ROTATE_MODE_FIXED_AS_INITED:
                // A new instance each time, so its remembered first direction starts fresh for
                // each processor obtained.
                return new FixedRotateProcessor();
            default:
                throw new IllegalArgumentException("PictureRotateMode: " + pictureRotateMode + " is not supported.");
        }
    }
}
