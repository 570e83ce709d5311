/*
 * Takes the aspect ratio of the photo target and looks for the first preview and picture sizes of
 * that ratio at or above DEFAULT_16_9_SIZE, returning them with DEFAULT_VIDEO_SIZE. Returns null
 * when there is no target or no preview of the ratio.
 */
package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.AspectRatio;
import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

public class PhotoRatioPreferStrategy implements SizeStrategy {

    @Override
    public ExpectSizes getExpectSizes(SizeStore sizeStore,
                                      Size targetPhotoSize,
                                      Size targetVideoSize) {
        if (targetPhotoSize == null) {
            return null;
        }
        AspectRatio ratio = AspectRatio.of(targetPhotoSize.width, targetPhotoSize.height);
        Size previewSize = SizeStore.getMinSizeByRatio(sizeStore.previewSizeMap, ratio, DEFAULT_16_9_SIZE);
        Size pictureSize = SizeStore.getMinSizeByRatio(sizeStore.pictureSizeMap, ratio, DEFAULT_16_9_SIZE);

        if (previewSize == null && pictureSize == null) {
            return null;
        } else if (pictureSize != null && previewSize != null) {
            return new ExpectSizes(previewSize, pictureSize, DEFAULT_VIDEO_SIZE, false);
        } else if (previewSize != null) {
            // Only the preview matched, so that same preview size is also used as the picture
            // size.
            return new ExpectSizes(previewSize, previewSize, DEFAULT_VIDEO_SIZE, true);
        } else {
            // Only the picture matched. This falls back to the last preview of the ratio in sort
            // order, which exists when that ratio's previews all fall below DEFAULT_16_9_SIZE.
            previewSize = SizeStore.getMaxSizeByRatio(sizeStore.previewSizeMap, ratio);
            if (previewSize != null) {
                return new ExpectSizes(previewSize, pictureSize, DEFAULT_VIDEO_SIZE, false);
            } else {
                return null;
            }
        }
    }

}
