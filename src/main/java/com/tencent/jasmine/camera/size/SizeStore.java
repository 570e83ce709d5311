/*
 * Reads the supported preview, picture and video sizes from Camera.Parameters once and keeps each
 * kind two ways: a SizeMap grouped by aspect ratio and a SortedSet in Size order. Strategies read
 * these public collections and pick from them with the static helpers. Ratio lookups take the
 * first or last size of a ratio group, and size lookups scan a sorted set against a target.
 */
package com.tencent.jasmine.camera.size;

import android.hardware.Camera;

import com.tencent.jasmine.camera.size.basic.AspectRatio;
import com.tencent.jasmine.camera.size.basic.Size;
import com.tencent.jasmine.camera.size.basic.SizeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SizeStore {

    public final SizeMap previewSizeMap = new SizeMap();
    public final SizeMap pictureSizeMap = new SizeMap();
    public final SizeMap videoSizeMap = new SizeMap();

    /**
     * TreeSets drop sizes that compare equal, so duplicates reported by the camera appear once.
     */
    public final SortedSet<Size> sortedPreviewSizes = new TreeSet<>();
    public final SortedSet<Size> sortedPictureSizes = new TreeSet<>();
    public final SortedSet<Size> sortedVideoSizes = new TreeSet<>();

    public SizeStore(Camera.Parameters parameters) {
        if (previewSizeMap.isEmpty()) {
            for (Camera.Size supportedSize : parameters.getSupportedPreviewSizes()) {
                previewSizeMap.add(new Size(supportedSize.width, supportedSize.height));
                sortedPreviewSizes.add(new Size(supportedSize.width, supportedSize.height));
            }
        }
        if (pictureSizeMap.isEmpty()) {
            for (Camera.Size supportedSize : parameters.getSupportedPictureSizes()) {
                pictureSizeMap.add(new Size(supportedSize.width, supportedSize.height));
                sortedPictureSizes.add(new Size(supportedSize.width, supportedSize.height));
            }
        }
        if (videoSizeMap.isEmpty()) {
            // When the camera returns null for video sizes, the preview sizes are used for video
            // instead.
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            if (videoSizes == null) {
                videoSizes = parameters.getSupportedPreviewSizes();
            }
            for (Camera.Size supportedSize : videoSizes) {
                videoSizeMap.add(new Size(supportedSize.width, supportedSize.height));
                sortedVideoSizes.add(new Size(supportedSize.width, supportedSize.height));
            }
        }
    }

    public static boolean hasSizeBiggerThanTarget(SizeMap sizeMap,
                                                  AspectRatio ratio,
                                                  Size targetSize) {
        if (!sizeMap.containsRatio(ratio)) {
            return false;
        }
        SortedSet<Size> sizes = sizeMap.getSizesByRatio(ratio);
        for (Size size : sizes) {
            // Returns true as soon as any size of the ratio compares at or above the target, and
            // false when the ratio is absent.
            if (size.compareTo(targetSize) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps, in sorted order, only sizes strictly above the target, so an exact match is excluded;
     * the result may be empty.
     */
    public static List<Size> getBiggerSizes(SortedSet<Size> sizeList,
                                            Size targetSize) {
        List<Size> sizes = new ArrayList<>(sizeList.size());
        for (Size size : sizeList) {
            if (size.compareTo(targetSize) > 0) {
                sizes.add(size);
            }
        }
        return sizes;
    }

    public static Size getMinSizeBySize(SortedSet<Size> sizeList,
                                        Size targetSize) {
        for (Size size : sizeList) {
            // Returns the first size in set order that is at least the target, or null when every
            // size is below it.
            if (size.compareTo(targetSize) >= 0) {
                return size;
            }
        }
        return null;
    }

    public static Size getMaxSizeByRatio(SizeMap sizeMap,
                                         AspectRatio ratio) {
        if (sizeMap.containsRatio(ratio)) {
            // last() is the highest size in the ratio group's order; getSizesByRatio is only
            // called after containsRatio confirms the group exists.
            return sizeMap.getSizesByRatio(ratio).last();
        } else {
            return null;
        }
    }

    public static Size getMinSizeByRatio(SizeMap sizeMap,
                                         AspectRatio ratio,
                                         Size targetSize) {
        if (!sizeMap.containsRatio(ratio)) {
            return null;
        }
        SortedSet<Size> sizes = sizeMap.getSizesByRatio(ratio);
        // An exact match returns at once. Otherwise the first size in order at or above the target
        // wins, and null means the ratio is absent or every size of it is below the target.
        if (sizes.contains(targetSize)) {
            return targetSize;
        }
        for (Size size : sizes) {
            if (size.compareTo(targetSize) >= 0) {
                return size;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "\nCameraSizeStore{" +
                "\nPreviewSize: " + previewSizeMap +
                "\nPictureSize: " + pictureSizeMap +
                "\nVideoSize: " + videoSizeMap +
                "\n}";
    }

}
