/*
 * Derives an aspect ratio from the photo target and looks for preview and picture sizes of that
 * ratio at or above DEFAULT_16_9_SIZE, pairing them with DEFAULT_VIDEO_SIZE. Returns null when
 * there is no target or no usable preview.
 */
package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.AspectRatio;
import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

public class PhotoRatioFramePreferStrategy implements SizeStrategy {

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
        } else if (previewSize != null && pictureSize != null) {
            return new ExpectSizes(previewSize, pictureSize, DEFAULT_VIDEO_SIZE, true);
        } else if (previewSize != null) {
            // Only the preview matched, so the picture becomes DEFAULT_16_9_SIZE rather than a
            // size of the target ratio.
            return new ExpectSizes(previewSize, DEFAULT_16_9_SIZE, DEFAULT_VIDEO_SIZE, true);
        } else {
            // Reached when only the picture matched. The last preview of the ratio covers a ratio
            // whose previews all fall below DEFAULT_16_9_SIZE.
            previewSize = SizeStore.getMaxSizeByRatio(sizeStore.previewSizeMap, ratio);
            if (previewSize != null) {
                return new ExpectSizes(previewSize, pictureSize, DEFAULT_VIDEO_SIZE, false);
            } else {
                return null;
            }
        }
    }

}
