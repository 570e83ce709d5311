/*
 * A dialog with no title bar and a transparent window background, assembled by a chainable
 * Builder. The Builder collects a content view, gravity, window animation and cancelable flag.
 * create() applies them to a new dialog and keeps it, and show() reuses the kept dialog or creates
 * one first. The self type B lets subclass setters return their own Builder type.
 */
package com.eltaza.base

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialog

/**
 * 对话框基类（无标题、透明窗口背景），由 Builder 按布局、位置和动画构建
 */
open class BaseDialog(context: Context) : AppCompatDialog(context) {

    init {
        // Requested in the constructor, before any content is set, since window features must be
        // requested before that.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(val context: Context) {

        /** create() 之后才有 */
        var dialog: BaseDialog? = null
            private set
        private var contentView: View? = null
        private var gravity = Gravity.CENTER
        private var animStyle = 0
        private var cancelable = true

        val resources: Resources
            get() = context.resources

        /** 布局根的宽高作为窗口宽高 */
        fun setContentView(id: Int): B =
            setContentView(LayoutInflater.from(context).inflate(id, FrameLayout(context), false))

        open fun setContentView(view: View): B {
            contentView = view
            return this as B
        }

        open fun setGravity(gravity: Int): B {
            this.gravity = gravity
            return this as B
        }

        fun setAnimStyle(id: Int): B {
            animStyle = id
            return this as B
        }

        fun setCancelable(cancelable: Boolean): B {
            this.cancelable = cancelable
            return this as B
        }

        fun <V : View> findViewById(id: Int): V? = contentView?.findViewById(id)

        fun getString(id: Int): String = context.getString(id)

        open fun create(): BaseDialog {
            val dialog = BaseDialog(context)
            contentView?.let {
                // Params are read before setContentView. With the id overload they are the
                // inflated root's width and height, such as MATCH_PARENT by WRAP_CONTENT, and they
                // become the window size. Without params the window keeps its default size.
                val params = it.layoutParams
                dialog.setContentView(it)
                if (params != null) dialog.window?.setLayout(params.width, params.height)
            }
            dialog.setCancelable(cancelable)
            dialog.window?.setGravity(gravity)
            // 0 means no animation was chosen, so the window keeps its default.
            if (animStyle != 0) dialog.window?.setWindowAnimations(animStyle)
            this.dialog = dialog
            return dialog
        }

        fun show() {
            (dialog ?: create()).show()
        }

        fun dismiss() {
            dialog?.dismiss()
        }
    }
}
