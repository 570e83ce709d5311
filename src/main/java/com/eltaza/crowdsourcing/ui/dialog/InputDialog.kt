/*
 * Builds a one-line input dialog with a title, a text field, and confirm and cancel buttons.
 * Confirm passes the field's current text to the listener. Both buttons dismiss the dialog first
 * unless setAutoDismiss(false) was called, in which case closing is left to the listener.
 */
package com.eltaza.crowdsourcing.ui.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.eltaza.base.BaseDialog
import com.eltaza.base.action.AnimAction
import com.eltaza.crowdsourcing.R

/**
 * 单行输入对话框
 */
class InputDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * These views resolve lazily. init reads confirmView and cancelView only after
         * setContentView, because resolving them earlier would cache null.
         */
        private val titleView: TextView? by lazy { findViewById(R.id.tv_ui_title) }
        private val inputView: EditText? by lazy { findViewById(R.id.et_ui_input) }
        private val confirmView: TextView? by lazy { findViewById(R.id.tv_ui_confirm) }
        private val cancelView: TextView? by lazy { findViewById(R.id.tv_ui_cancel) }
        private var listener: OnListener? = null
        private var autoDismiss = true

        init {
            setContentView(R.layout.ui_dialog_input)
            setAnimStyle(AnimAction.ANIM_SCALE)
            confirmView?.setOnClickListener {
                if (autoDismiss) dismiss()
                // If the field is missing, inputView?.text is null and its toString gives the text
                // "null".
                listener?.onConfirm(dialog, inputView?.text.toString())
            }
            cancelView?.setOnClickListener {
                if (autoDismiss) dismiss()
                listener?.onCancel(dialog)
            }
        }

        fun setTitle(text: CharSequence?): Builder {
            titleView?.text = text
            return this
        }

        fun setContent(text: CharSequence?): Builder {
            inputView?.setText(text)
            return this
        }

        fun setConfirm(text: CharSequence?): Builder {
            confirmView?.text = text
            return this
        }

        fun setCancel(text: CharSequence?): Builder {
            cancelView?.text = text
            return this
        }

        /** 点按钮后是否自动关闭 */
        fun setAutoDismiss(dismiss: Boolean): Builder {
            // With false, the buttons only call the listener, so the listener must dismiss the
            // dialog itself.
            autoDismiss = dismiss
            return this
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }
    }

    interface OnListener {
        fun onConfirm(dialog: BaseDialog?, content: String)
        /**
         * Cancel is optional, and the default does nothing beyond the dismiss already done.
         */
        fun onCancel(dialog: BaseDialog?) {}
    }
}
