package com.tencent.jasmine.camera.api;

/**
 * 拍照时写入 EXIF 的位置。
 */
public interface LocationProvider {
    /** {纬度, 经度} */
    double[] getLocation();
}
