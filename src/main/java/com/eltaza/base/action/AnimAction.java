package com.eltaza.base.action;

/**
 * 对话框窗口动画：Android 自带的动画样式
 */
public interface AnimAction {
    /** 缩放渐显 */
    int ANIM_SCALE = android.R.style.Animation_Dialog;
    /** 从底部弹出 */
    int ANIM_BOTTOM = android.R.style.Animation_InputMethod;
}
