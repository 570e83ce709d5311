package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 左横屏 -> 竖屏：顺时针越过 300 */
public class LL2P extends OrientationModeMatcher {
    public LL2P() {
        super(OrientationListenerImpl.THRETHOLD_300, true);
    }
}
