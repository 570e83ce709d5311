package com.eltaza.widget.layout

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.eltaza.crowdsourcing.R

/**
 * 设置栏：左边是标题（XML 属性 bar_leftText），右边是文字和图标
 */
class SettingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val leftView = TextView(context)
    private val rightView = TextView(context)

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SettingBar)
        leftView.text = array.getText(R.styleable.SettingBar_bar_leftText)
        array.recycle()
        val padding = (15 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(leftView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(rightView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun setRightText(text: CharSequence?) {
        rightView.text = text
    }

    fun setRightDrawable(drawable: Drawable?) {
        rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }
}
