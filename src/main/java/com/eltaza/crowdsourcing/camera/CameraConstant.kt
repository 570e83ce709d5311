package com.eltaza.crowdsourcing.camera

/**
 * 拍照/摄影使用的共享属性
 */
object CameraConstant {
    // 照片数量最大值
    const val MAX_PIC_COUNT = 3
    // 视频数量最大值
    const val MAX_VIDEO_COUNT = 1
    // 照片
    const val MEDIA_TYPE_PIC = 0
    // 视频
    const val MEDIA_TYPE_VIDEO = 1
    // 照片创作后的加密后缀
    const val PIC_ENCRYPT_SUFFIX = ".dat"
    // 照片解密后的后缀
    const val PIC_DECRYPT_SUFFIX = ".jpg"
    // 视频后缀
    const val VIDEO_SUFFIX = ".mp4"
}
