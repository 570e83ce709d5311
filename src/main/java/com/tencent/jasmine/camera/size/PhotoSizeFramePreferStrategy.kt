/*
 * Picks preview and picture sizes for a requested photo size, returning null when no photo size is
 * given. It first gathers, per width, the sorted heights of preview and picture sizes at least as
 * wide as the target. It then asks SizeStore.getMinSizeByRatio for a size matching the target
 * aspect ratio. When that yields nothing, it falls back to the target width with the largest
 * height recorded for exactly that width, or returns null. Both sizes are packed with the default
 * video size and preview photo turned off.
 */
package com.tencent.jasmine.camera.size

import com.tencent.jasmine.camera.size.basic.AspectRatio
import com.tencent.jasmine.camera.size.basic.ExpectSizes
import com.tencent.jasmine.camera.size.basic.Size
import java.util.SortedSet

class PhotoSizeFramePreferStrategy : SizeStrategy {
    override fun getExpectSizes(
        sizeStore: SizeStore,
        targetPhotoSize: Size?,
        targetVideoSize: Size?,
    ): ExpectSizes? {
        if (targetPhotoSize == null) {
            return null
        }
        val targetRatio = AspectRatio.of(targetPhotoSize.width, targetPhotoSize.height)

        // width -> heights of preview sizes at least as wide as the target photo
        val previewStandardMap = mutableMapOf<Int, SortedSet<Int>>()
        // Entries with empty size lists are dropped, and the sizes under every remaining key are
        // merged into one map.
        val previewMap = sizeStore.previewSizeMap.allSizeData.filter { it.value.isNotEmpty() }
        previewMap.forEach { (_, sizes) ->
            sizes
                .filter { size -> size.width >= targetPhotoSize.width }
                .forEach {
                    // The first size seen at a width creates its sorted set, and later heights
                    // join it. A repeated height is stored once.
                    if (!previewStandardMap.containsKey(it.width)) {
                        previewStandardMap[it.width] = sortedSetOf()
                        previewStandardMap[it.width]!!.add(it.height)
                    } else {
                        previewStandardMap[it.width]?.add(it.height)
                    }
                }
        }

        // width -> heights of picture sizes at least as wide as the target photo
        val pictureStandardMap = mutableMapOf<Int, SortedSet<Int>>()
        val pictureMap = sizeStore.pictureSizeMap.allSizeData.filter { it.value.isNotEmpty() }
        pictureMap.forEach { (_, sizes) ->
            sizes
                .filter { size -> size.width >= targetPhotoSize.width }
                .forEach {
                    if (!pictureStandardMap.containsKey(it.width)) {
                        pictureStandardMap[it.width] = sortedSetOf()
                        pictureStandardMap[it.width]!!.add(it.height)
                    } else {
                        pictureStandardMap[it.width]?.add(it.height)
                    }
                }
        }

        // Only the exact target width is looked up. For a 1920x1080 target with preview sizes
        // 1920x1080 and 1920x1440, this gives 1440. It gives -1 when no size has width 1920.
        val defaultPreviewHeight = previewStandardMap[targetPhotoSize.width]?.maxOrNull() ?: -1
        var previewSize = SizeStore.getMinSizeByRatio(
            sizeStore.previewSizeMap,
            targetRatio,
            SizeStrategy.DEFAULT_4_3_SIZE,
        )
        if (previewSize == null) {
            // Null is returned when neither a ratio match nor an exact-width fallback exists.
            if (defaultPreviewHeight == -1) {
                return null
            } else {
                previewSize = Size(targetPhotoSize.width, defaultPreviewHeight)
            }
        }

        val defaultPictureHeight = pictureStandardMap[targetPhotoSize.width]?.maxOrNull() ?: -1
        var pictureSize = SizeStore.getMinSizeByRatio(
            sizeStore.pictureSizeMap,
            targetRatio,
            SizeStrategy.DEFAULT_4_3_SIZE,
        )
        if (pictureSize == null) {
            if (defaultPictureHeight == -1) {
                return null
            } else {
                pictureSize = Size(targetPhotoSize.width, defaultPictureHeight)
            }
        }

        // The video size is always the default; targetVideoSize is not read.
        return ExpectSizes(
            previewSize,
            pictureSize,
            videoSize = SizeStrategy.DEFAULT_VIDEO_SIZE,
            isUsePreviewPhoto = false
        )
    }
}
