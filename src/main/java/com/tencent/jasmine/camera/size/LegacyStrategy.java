/*
 * Picks preview, picture and video sizes by scanning the store's sorted size sets for the biggest
 * size that fits inside a bounding target. Preview and video are bounded by 1280x720 unless a
 * target is given, and the preview is bounded by the photo target. The photo is unbounded without
 * a target and must pass a DEFAULT_4_3_SIZE ratio test. Photo and video fall back to an
 * area-sorted search when the scan finds nothing.
 */
package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LegacyStrategy implements SizeStrategy {

    @Override
    public ExpectSizes getExpectSizes(SizeStore sizeStore,
                                      Size targetPhotoSize,
                                      Size targetVideoSize) {
        // A non-null photo target also bounds the preview, so the preview never exceeds the photo
        // target on either side.
        return new ExpectSizes(
            getActualPreviewSize(sizeStore, targetPhotoSize),
            getActualPhotoSize(sizeStore, targetPhotoSize),
            getActualVideoSize(sizeStore, targetVideoSize)
        );
    }

    private Size getActualPreviewSize(SizeStore sizeStore,
                                      Size targetPreviewSize) {
        int reductionWidth = 1280;
        int reductionHeight = 720;
        int previewWidth = 0;
        int previewHeight = 0;
        if (targetPreviewSize != null) {
            reductionWidth = targetPreviewSize.getWidth();
            reductionHeight = targetPreviewSize.getHeight();
        }

        List<Size> sizeList = new ArrayList<>(sizeStore.sortedPreviewSizes);
        for (Size size : sizeList) {
            // Both checks against the current pick mean each replacement is at least as wide and
            // as tall as the last one, so the pick only grows; if no size fits, 0x0 is returned.
            if ((size.width >= previewWidth) && (size.width <= reductionWidth)) {
                if ((size.height <= reductionHeight) && (size.height >= previewHeight)) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }
        }
        return new Size(previewWidth, previewHeight);
    }

    private Size getActualPhotoSize(SizeStore sizeStore, Size targetPhotoSize) {
        int reductionWidth = Integer.MAX_VALUE;
        int reductionHeight = Integer.MAX_VALUE;
        int photoWidth = 0;
        int photoHeight = 0;
        if (targetPhotoSize != null) {
            reductionWidth = targetPhotoSize.getWidth();
            reductionHeight = targetPhotoSize.getHeight();
        }

        boolean find43 = false;
        List<Size> sizeList = new ArrayList<>(sizeStore.sortedPictureSizes);
        for (Size size : sizeList) {
            if ((size.width >= photoWidth) && (size.width <= reductionWidth)) {
                if (size.height <= reductionHeight) {
                    // Integer division means a ratio close to DEFAULT_4_3_SIZE can pass. A size
                    // replaces the pick when it is at least as wide, with no check that its height
                    // grows.
                    if (size.height * DEFAULT_4_3_SIZE.getWidth() / size.width
                            == DEFAULT_4_3_SIZE.getHeight()) {
                        find43 = true;
                        photoWidth = size.width;
                        photoHeight = size.height;
                    }
                }
            }
        }

        // The fallback keeps sizes that fit on either side, a looser test than the loop. It takes
        // the largest by area. When every size is larger on both sides (a 12 MP camera listing
        // only 4000x3000 against 3000x2000), it takes the smallest, the one nearest the target.
        if (!find43) {
            List<Size> sizes = new ArrayList<>();
            for (Size size : sizeList) {
                if (size.width <= reductionWidth || size.height <= reductionHeight) {
                    sizes.add(size);
                }
            }
            if (sizes.isEmpty()) {
                // Keeps sizes.get(0) below from failing on an empty list.
                sizes.add(sizeList.get(0));
            }
            Collections.sort(sizes, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    // Sorts by area, largest first: for o1 1280x960 (1228800) and o2 1920x1080
                    // (2073600) the result is positive, so 1920x1080 sorts first.
                    return o2.height * o2.width - o1.width * o1.height;
                }
            });
            return new Size(sizes.get(0).getWidth(), sizes.get(0).getHeight());
        } else {
            return new Size(photoWidth, photoHeight);
        }
    }

    private Size getActualVideoSize(SizeStore sizeStore, Size targetVideoSize) {
        int reductionWidth = 1280;
        int reductionHeight = 720;
        int videoWidth = 0;
        int videoHeight = 0;
        if (targetVideoSize != null) {
            reductionWidth = targetVideoSize.getWidth();
            reductionHeight = targetVideoSize.getHeight();
        }

        List<Size> sizeList = new ArrayList<>(sizeStore.sortedVideoSizes);
        for (Size size : sizeList) {
            if ((size.width >= videoWidth) && (size.width <= reductionWidth)) {
                // Unlike the preview scan, height need not grow, so the last fitting size at least
                // as wide as the current pick wins, even if it is shorter.
                if ((size.height <= reductionHeight)) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                }
            }
        }

        // A zero width means no size fit inside both bounds. The fallback then keeps sizes fitting
        // on either side and takes the largest by area.
        if (videoWidth == 0) {
            List<Size> sizes = new ArrayList<>();
            for (Size size : sizeList) {
                if (size.width <= reductionWidth || size.height <= reductionHeight) {
                    sizes.add(size);
                }
            }
            Collections.sort(sizes, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    // Same largest-area-first order as the photo fallback.
                    return o2.height * o2.width - o1.width * o1.height;
                }
            });
            Size size = sizes.get(0);
            return new Size(size.getWidth(), size.getHeight());
        } else {
            return new Size(videoWidth, videoHeight);
        }
    }

}
