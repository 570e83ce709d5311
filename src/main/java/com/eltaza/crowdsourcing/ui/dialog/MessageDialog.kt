/*
 * Builds a message dialog with a title, a message, and confirm and cancel buttons. Both buttons
 * dismiss the dialog before calling the listener, and the texts can be set as strings or resource
 * ids.
 */
package com.eltaza.crowdsourcing.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.eltaza.base.BaseDialog
import com.eltaza.base.action.AnimAction
import com.eltaza.crowdsourcing.R

/**
 * 消息对话框：标题、内容、确定和取消；点按钮先关闭对话框再回调
 */
class MessageDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * These resolve lazily after setContentView in init, so an earlier lookup cannot cache a
         * null view.
         */
        private val titleView: TextView? by lazy { findViewById(R.id.tv_ui_title) }
        private val messageView: TextView? by lazy { findViewById(R.id.tv_ui_message) }
        private val confirmView: TextView? by lazy { findViewById(R.id.tv_ui_confirm) }
        private val cancelView: TextView? by lazy { findViewById(R.id.tv_ui_cancel) }
        private var listener: OnListener? = null

        init {
            setContentView(R.layout.ui_dialog_message)
            setAnimStyle(AnimAction.ANIM_SCALE)
            confirmView?.setOnClickListener {
                dismiss()
                listener?.onConfirm(dialog)
            }
            cancelView?.setOnClickListener {
                dismiss()
                listener?.onCancel(dialog)
            }
        }

        fun setTitle(text: CharSequence?): Builder {
            titleView?.text = text
            return this
        }

        /**
         * The resource id is resolved to a string and passed to the text overload.
         */
        fun setTitle(id: Int): Builder = setTitle(getString(id))

        fun setMessage(text: CharSequence?): Builder {
            messageView?.text = text
            return this
        }

        fun setConfirm(text: CharSequence?): Builder {
            confirmView?.text = text
            return this
        }

        fun setConfirm(id: Int): Builder = setConfirm(getString(id))

        /** 传 null 不显示取消按钮 */
        fun setCancel(text: CharSequence?): Builder {
            cancelView?.text = text
            // An empty string hides the button as well. Any non-empty text shows it again, so a
            // later call can bring it back.
            cancelView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            return this
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }
    }

    interface OnListener {
        fun onConfirm(dialog: BaseDialog?)
        /**
         * Cancel is optional. The default does nothing, since the dialog has already been
         * dismissed.
         */
        fun onCancel(dialog: BaseDialog?) {}
    }
}
