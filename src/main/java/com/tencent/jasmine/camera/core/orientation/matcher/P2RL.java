package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 竖屏 -> 右横屏（约 90 度）：顺时针越过 60 */
public class P2RL extends OrientationModeMatcher {
    public P2RL() {
        super(OrientationListenerImpl.THRETHOLD_60, true);
    }
}
