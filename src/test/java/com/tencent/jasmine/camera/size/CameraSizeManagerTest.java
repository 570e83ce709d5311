/*
 * Checks which preview, photo and video sizes CameraSizeManager picks under three strategies, and
 * whether it falls back to taking photos from preview frames. manager gives the shadow camera's
 * parameters five fixed preview sizes and a per-test list of picture sizes, wraps them in a
 * SizeStore and sets the strategy; getSizes is then called with a photo target and an optional
 * video target.
 */
package com.tencent.jasmine.camera.size;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The preview, picture and video sizes Camera1 sets up for a photo, and whether photos then come
 * from preview frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs none of the app
public class CameraSizeManagerTest {

    /**
     * 4000x3000 is a 4:3 photo target.
     */
    private static final Size PHOTO_4_3 = new Size(4000, 3000);

    private static CameraSizeManager manager(SizeStrategy strategy, String pictureSizes) {
        // The five preview sizes span 4:3 (640x480, 1440x1080, 1920x1440) and 16:9 (1280x720,
        // 1920x1080).
        Camera.Parameters params = Camera.open().getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        shadowOf(params).addSupportedPreviewSize(1440, 1080);
        shadowOf(params).addSupportedPreviewSize(1920, 1080);
        shadowOf(params).addSupportedPreviewSize(1920, 1440);
        // Picture sizes go in as the comma-separated WxH string the parameters keep under this
        // key.
        params.set("picture-size-values", pictureSizes);
        CameraSizeManager manager = new CameraSizeManager(new SizeStore(params));
        manager.setStrategy(strategy);
        return manager;
    }

    @Test
    public void photoRatioPrefer_takesPhotosFromPreviewOnlyWithoutPictureSizeOfTheRatio() {
        ExpectSizes sizes = manager(new PhotoRatioPreferStrategy(), "1920x1080,3264x2448,4000x3000")
                .getSizes(PHOTO_4_3, null);
        // the smallest sizes of the target's ratio from 1920x1080 up
        assertEquals(new Size(1920, 1440), sizes.previewSize);
        // Of the 4:3 pictures, 3264x2448 is smaller than 4000x3000.
        assertEquals(new Size(3264, 2448), sizes.photoSize);
        assertFalse(sizes.isUsePreviewPhoto);

        // Both pictures are 16:9, so no 4:3 picture exists and the 1920x1440 preview supplies the
        // photo.
        sizes = manager(new PhotoRatioPreferStrategy(), "1920x1080,3840x2160")
                .getSizes(PHOTO_4_3, null);
        assertEquals(new Size(1920, 1440), sizes.photoSize);
        assertTrue(sizes.isUsePreviewPhoto);
    }

    @Test
    public void photoSizeFramePrefer_takesSmallestSizesOfTheRatioFrom1440x1080() {
        ExpectSizes sizes = manager(new PhotoSizeFramePreferStrategy(), "1920x1080,3264x2448,4000x3000")
                .getSizes(PHOTO_4_3, null);
        // 1440x1080 is the smallest 4:3 preview at or above 1440x1080.
        assertEquals(new Size(1440, 1080), sizes.previewSize);
        assertEquals(new Size(3264, 2448), sizes.photoSize);
        assertEquals(SizeStrategy.DEFAULT_VIDEO_SIZE, sizes.videoSize);
        assertFalse(sizes.isUsePreviewPhoto);
    }

    @Test
    public void legacy_takesLargest4To3PictureAndPreviewWithin1280x720() {
        ExpectSizes sizes = manager(new LegacyStrategy(), "1920x1080,3264x2448,4000x3000,4160x2340")
                .getSizes(null, null);
        // 4000x3000 is the largest 4:3 picture (4160x2340 is 16:9), and 1280x720 is the preview
        // bound.
        assertEquals(new Size(1280, 720), sizes.previewSize);
        assertEquals(PHOTO_4_3, sizes.photoSize);
        assertFalse(sizes.isUsePreviewPhoto);
    }

    @Test
    public void legacy_takesSmallestPictureWhenEveryOneIsLargerThanTheTarget() {
        // 3000x2000 is smaller than every picture size offered below.
        Size target = new Size(3000, 2000); // the app's CameraConst.DEFAULT_CAPTURE_SIZE
        assertEquals(PHOTO_4_3, manager(new LegacyStrategy(), "4000x3000").getSizes(target, null).photoSize);
        // With 4608x3456 and 4000x3000 both larger than the target, the smaller, 4000x3000, is
        // taken.
        assertEquals(PHOTO_4_3, manager(new LegacyStrategy(), "4608x3456,4000x3000").getSizes(target, null).photoSize);
        // the video size is chosen against the video target, not the photo's
        assertEquals(new Size(640, 480), manager(new LegacyStrategy(), "4000x3000").getSizes(target, new Size(640, 480)).videoSize);
    }
}
