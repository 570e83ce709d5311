package com.eltaza.widget.view

/**
 * 开关按钮：只用到它的选中监听（设置页）
 */
class SwitchButton private constructor() {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: SwitchButton, checked: Boolean)
    }
}
