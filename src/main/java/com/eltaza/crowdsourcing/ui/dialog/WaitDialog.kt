package com.eltaza.crowdsourcing.ui.dialog

import android.content.Context
import android.widget.TextView
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R

/**
 * 加载中对话框，不能取消，由调用方 dismiss
 */
class WaitDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        init {
            setContentView(R.layout.ui_dialog_wait)
            setCancelable(false)
        }

        fun setMessage(text: CharSequence?): Builder {
            findViewById<TextView>(R.id.tv_ui_message)?.text = text
            return this
        }
    }
}
