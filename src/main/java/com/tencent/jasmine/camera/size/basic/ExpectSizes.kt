package com.tencent.jasmine.camera.size.basic

/**
 * 尺寸策略的结果。isUsePreviewPhoto 为 true 时用预览帧出照片。
 */
class ExpectSizes @JvmOverloads constructor(
    @JvmField val previewSize: Size,
    @JvmField val photoSize: Size,
    @JvmField val videoSize: Size,
    @JvmField val isUsePreviewPhoto: Boolean = false,
)
