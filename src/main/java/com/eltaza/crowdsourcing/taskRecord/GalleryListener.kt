/*
 * Adapts ImageSelectActivity's list of paths to a File callback: only the first path is passed on,
 * and an empty list calls nothing.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.eltaza.crowdsourcing.ui.activity.ImageSelectActivity
import java.io.File

/**
 * 相册选择回调：把选中的第一张图片交给调用方
 */
class GalleryListener(private val function: (File) -> Unit) : ImageSelectActivity.OnPhotoSelectListener {

    override fun onSelected(data: MutableList<String>) {
        if (data.isNotEmpty()) {
            function(File(data[0]))
        }
    }
}
