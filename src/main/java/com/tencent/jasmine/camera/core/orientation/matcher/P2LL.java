package com.tencent.jasmine.camera.core.orientation.matcher;

import com.tencent.jasmine.camera.core.orientation.OrientationListenerImpl;

/** 竖屏 -> 左横屏（约 270 度）：逆时针越过 300 */
public class P2LL extends OrientationModeMatcher {
    public P2LL() {
        super(OrientationListenerImpl.THRETHOLD_300, false);
    }
}
