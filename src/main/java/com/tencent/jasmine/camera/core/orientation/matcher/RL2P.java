package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 右横屏 -> 竖屏：逆时针越过 60 */
public class RL2P extends OrientationModeMatcher {
    public RL2P() {
        super(OrientationListenerImpl.THRETHOLD_60, false);
    }
}
