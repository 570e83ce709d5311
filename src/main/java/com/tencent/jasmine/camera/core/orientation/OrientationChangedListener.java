package com.tencent.jasmine.camera.core.orientation;

public interface OrientationChangedListener {
    void onOrientationChanged();
}
