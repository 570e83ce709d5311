package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

/**
 * 根据相机支持的尺寸选出预览、拍照、录像尺寸；选不出时可返回 null。
 */
public interface SizeStrategy {
    // 取值为选定的常用尺寸
    Size DEFAULT_4_3_SIZE = new Size(1440, 1080);
    Size DEFAULT_16_9_SIZE = new Size(1920, 1080);
    Size DEFAULT_VIDEO_SIZE = new Size(1280, 720);

    ExpectSizes getExpectSizes(SizeStore sizeStore, Size targetPhotoSize, Size targetVideoSize);
}
