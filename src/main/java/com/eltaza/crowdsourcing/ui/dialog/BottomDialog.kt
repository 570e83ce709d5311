/*
 * Builds a bottom-anchored dialog that lists strings as tappable rows below a fixed cancel row.
 * Every tap dismisses the dialog first and then reports to the listener, which is read at click
 * time, so setListener may come after setList.
 */
package com.eltaza.crowdsourcing.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.eltaza.base.BaseDialog
import com.eltaza.base.action.AnimAction
import com.eltaza.crowdsourcing.R

/**
 * 底部选项列表；选中或取消都会先关闭对话框
 */
class BottomDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * in String accepts a listener typed for a supertype, such as OnListener<Any>.
         */
        private var listener: OnListener<in String>? = null

        init {
            setContentView(R.layout.ui_dialog_bottom)
            setGravity(Gravity.BOTTOM)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            findViewById<TextView>(R.id.tv_ui_cancel)?.setOnClickListener {
                dismiss()
                listener?.onCancel(dialog)
            }
        }

        /**
         * Rows are appended. Calling this twice adds both lists, and positions restart at 0 for
         * the second call.
         */
        fun setList(list: List<String>): Builder {
            val container = findViewById<LinearLayout>(R.id.ll_ui_list)
            for ((position, text) in list.withIndex()) {
                container?.addView(TextView(context).apply {
                    this.text = text
                    gravity = Gravity.CENTER
                    // The padding is 40 raw pixels on top and bottom, so rows look shorter on
                    // denser screens.
                    setPadding(0, 40, 0, 40)
                    setOnClickListener {
                        dismiss()
                        listener?.onSelected(dialog, position, text)
                    }
                }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return this
        }

        fun setListener(listener: OnListener<in String>): Builder {
            this.listener = listener
            return this
        }
    }

    /**
     * The position is the row's index in the list passed to setList, and data is that row's text.
     */
    interface OnListener<T> {
        fun onSelected(dialog: BaseDialog?, position: Int, data: T)
        fun onCancel(dialog: BaseDialog?)
    }
}
