package com.eltaza.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 发送验证码按钮：start() 后不可点击并按秒倒数，倒数结束或 stop() 时恢复原文字
 */
class CountdownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs), Runnable {

    private var second = 0
    private var recordText: CharSequence? = null

    fun start() {
        recordText = text
        isEnabled = false
        second = 60
        run()
    }

    fun stop() {
        removeCallbacks(this)
        if (!isEnabled) {
            text = recordText
            isEnabled = true
        }
    }

    override fun run() {
        if (second == 0) {
            stop()
        } else {
            text = "${second--} 秒"
            postDelayed(this, 1000)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(this)
        super.onDetachedFromWindow()
    }
}
