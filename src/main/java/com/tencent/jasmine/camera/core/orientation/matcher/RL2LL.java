package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 右横屏 -> 左横屏：顺时针越过 120 */
public class RL2LL extends OrientationModeMatcher {
    public RL2LL() {
        super(OrientationListenerImpl.THRETHOLD_120, true);
    }
}
