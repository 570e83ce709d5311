package com.eltaza.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * 开关按钮
 */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs) {

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        super.setOnCheckedChangeListener { _, checked -> listener.onCheckedChanged(this, checked) }
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: SwitchButton, checked: Boolean)
    }
}
