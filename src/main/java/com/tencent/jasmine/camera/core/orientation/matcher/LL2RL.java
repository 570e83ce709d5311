package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 左横屏 -> 右横屏：逆时针越过 240 */
public class LL2RL extends OrientationModeMatcher {
    public LL2RL() {
        super(OrientationListenerImpl.THRETHOLD_240, false);
    }
}
