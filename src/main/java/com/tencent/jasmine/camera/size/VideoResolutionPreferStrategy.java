/*
 * Picks a video size by trying the target, then each larger video size in order, until one has a
 * same-ratio video size and a preview of that ratio; the preview is the last of that ratio. If
 * none pairs up, preview and video each take the first size at or above the target, or else their
 * last size.
 */
package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.AspectRatio;
import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

import java.util.List;

public class VideoResolutionPreferStrategy implements SizeStrategy {

    @Override
    public ExpectSizes getExpectSizes(SizeStore sizeStore,
                                      Size targetPhotoSize,
                                      Size targetVideoSize) {
        if (targetVideoSize == null) {
            targetVideoSize = DEFAULT_VIDEO_SIZE;
        }

        // Try the target video size first
        ExpectSizes result = tryConfigVideoSize(sizeStore, targetVideoSize);
        if (result != null) {
            return result;
        }

        // try bigger size
        List<Size> videoSizeList = SizeStore.getBiggerSizes(
                sizeStore.sortedVideoSizes, targetVideoSize);
        for (Size size : videoSizeList) {
            result = tryConfigVideoSize(sizeStore, size);
            if (result != null) {
                return result;
            }
        }

        // find min, or fall back to max
        Size minPreviewSize = SizeStore.getMinSizeBySize(sizeStore.sortedPreviewSizes, targetVideoSize);
        Size minVideoSize = SizeStore.getMinSizeBySize(sizeStore.sortedVideoSizes, targetVideoSize);

        minPreviewSize = minPreviewSize != null ? minPreviewSize : sizeStore.sortedPreviewSizes.last();
        minVideoSize = minVideoSize != null ? minVideoSize : sizeStore.sortedVideoSizes.last();
        // The picture size is always DEFAULT_16_9_SIZE on this path and in tryConfigVideoSize.
        return new ExpectSizes(minPreviewSize, DEFAULT_16_9_SIZE, minVideoSize, false);
    }

    private ExpectSizes tryConfigVideoSize(SizeStore sizeStore,
                                           Size expectSize) {
        AspectRatio ratio = AspectRatio.of(expectSize.getWidth(), expectSize.getHeight());
        // Reassigned to the first video size of the same ratio at or above the requested one, or
        // null when there is none.
        expectSize = SizeStore.getMinSizeByRatio(sizeStore.videoSizeMap, ratio, expectSize);
        if (expectSize != null) {
            // Null when the preview list has no size of this ratio, which sends the caller on to
            // the next candidate.
            Size previewSize = SizeStore.getMaxSizeByRatio(sizeStore.previewSizeMap, ratio);
            if (previewSize != null) {
                return new ExpectSizes(previewSize, DEFAULT_16_9_SIZE, expectSize, false);
            }
        }
        return null;
    }

}
