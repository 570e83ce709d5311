package com.tencent.jasmine.camera.core.processor;

import com.tencent.jasmine.camera.size.basic.Size;

/**
 * 一次拍照的数据。apiType：1 Camera1，2 Camera2，3 Camera1Preview。
 */
public class ImageData {
    private final byte[] data;
    private final double latitude;
    private final double longitude;
    private final Size previewSize;
    private final int cameraDirection;
    private final int apiType;

    public ImageData(byte[] data, double latitude, double longitude, Size previewSize,
                     int cameraDirection, int apiType) {
        this.data = data;
        this.latitude = latitude;
        this.longitude = longitude;
        this.previewSize = previewSize;
        this.cameraDirection = cameraDirection;
        this.apiType = apiType;
    }

    public byte[] getData() {
        return data;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraDirection() {
        return cameraDirection;
    }

    public int getApiType() {
        return apiType;
    }
}
