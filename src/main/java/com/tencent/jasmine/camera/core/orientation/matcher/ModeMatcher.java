package com.tencent.jasmine.camera.core.orientation.matcher;

/**
 * 判断两次方向角之间是否发生了横竖屏切换。
 */
public interface ModeMatcher {
    boolean onMatch(int lastOrientation, int newOrientation);
}
