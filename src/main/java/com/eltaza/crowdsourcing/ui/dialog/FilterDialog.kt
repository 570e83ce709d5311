/*
 * Builds a bottom-sliding filter dialog whose four task-type chips are created in code inside a
 * FlexboxLayout and act as a single-choice group. The builder keeps the selected chip in
 * checkContent. Chip taps move the checked style onto that chip, reset clears the choice, and
 * confirm passes the chip's text to the setListener callback and then dismisses. The starting
 * selection comes from the saved Constants.FILTER_CONTENT.
 */
package com.eltaza.crowdsourcing.ui.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.eltaza.base.BaseDialog
import com.eltaza.base.action.AnimAction
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.fragment.dp
import com.google.android.flexbox.FlexboxLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.utils.Log

class FilterDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Lazy caches its first result, so this must first be read after setContentView. The chip
         * loop does that; an earlier read would keep null for good.
         */
        private val contentContainer: FlexboxLayout? by lazy { findViewById(R.id.contentsContainer) }
        private var checkStatus: ShapeTextView? = null
        /**
         * This is the selected chip. It starts as a detached view so confirm works before any tap,
         * and it becomes null after reset.
         */
        private var checkContent: ShapeTextView? = null
        private var listener : ((String) -> Unit)? = null

        init {
            // 默认选中项，预先带上当前保存的筛选值
            this.checkStatus = ShapeTextView(context)
            this.checkContent = ShapeTextView(context)
            // 设置 Dialog 的布局
            setContentView(R.layout.filter_dialog)
            // 设置动画效果
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            checkStatus!!.text = Constants.FILTER_STATE
            // If the saved value matches no chip label, no chip gets checked below, and confirm
            // still returns this saved text from the detached view.
            checkContent!!.text = Constants.FILTER_CONTENT
            findViewById<ShapeTextView>(R.id.tvConfirm)?.setOnClickListener {
                // Reset sets both to null. Until a chip is tapped again this shows a toast and
                // keeps the dialog open. Chip taps only reassign checkContent.
                if (checkContent == null){
                    ToastUtils.show("请选择筛选项")
                    return@setOnClickListener
                }
                listener?.invoke(checkContent!!.text.toString())
                dismiss()
            }
            findViewById<ImageView>(R.id.ivCancel)?.setOnClickListener {
                dismiss()
            }
            findViewById<ShapeTextView>(R.id.tvReset)?.setOnClickListener {
                removeCheck(checkStatus)
                removeCheck(checkContent)
                checkStatus = null
                checkContent = null

            }
            // The order of this array sets the display order of the chips.
            for (label in arrayOf(getString(R.string.task_all), getString(R.string.task_plgx), getString(R.string.task_ksyz), getString(R.string.task_poisj))) {
                val title = ShapeTextView(context)
                title.gravity = Gravity.CENTER
                // Each chip is a fixed 80x30 dp with 16 dp right and 10 dp bottom margins, and the
                // FlexboxLayout wraps the chips onto further rows.
                val layoutParams = FlexboxLayout.LayoutParams(
                    80.dp,
                    30.dp
                )


                layoutParams.setMargins(0, 0, 16.dp, 10.dp)
                title.setLayoutParams(layoutParams)
                // Every chip starts in the unchecked style.
                removeCheck(title)
                title.text = label

                title.setOnClickListener {
                    // Tapping the selected chip again only reapplies its checked style, so a tap
                    // never clears the choice; only reset does.
                    if (title == checkContent){
                        setCheck(title)
                    }else {
                        // removeCheck ignores null, so right after reset the first tap just checks
                        // the new chip.
                        removeCheck(checkContent)
                        setCheck(title)
                        checkContent = title
                    }
                }
                // The saved chip is preselected through its own click handler, so checkContent and
                // the styles stay in step.
                if (label == Constants.FILTER_CONTENT){
                    title.performClick()
                }
                contentContainer?.addView(title)
            }
        }

        /**
         * Unchecked style is a white fill with a 12 dp radius, plus a 1 dp border and text in the
         * confirm color. Null is ignored.
         */
        private fun removeCheck(shapeTextView: ShapeTextView?){
             if (shapeTextView != null) {
                 shapeTextView.shapeDrawableBuilder
                     .setRadius(12.dp.toFloat()).setSolidColor(Color.WHITE)
                     .setStrokeWidth(1.dp)
                     .setStrokeColor(shapeTextView.resources.getColor(R.color.common_confirm_text_color)).intoBackground()
                 shapeTextView.setTextColor(shapeTextView.resources.getColor(R.color.common_confirm_text_color))
             }
        }
        /**
         * Checked style uses the same shape filled with the confirm color, with white text.
         */
        private fun setCheck(shapeTextView: ShapeTextView?){
             if (shapeTextView != null) {
                 shapeTextView.shapeDrawableBuilder
                     .setRadius(12.dp.toFloat())
                     .setSolidColor(shapeTextView.resources.getColor(R.color.common_confirm_text_color))
                     .setStrokeColor(shapeTextView.resources.getColor(R.color.common_confirm_text_color))
                     .setStrokeWidth(1.dp).intoBackground()
                 shapeTextView.setTextColor(Color.WHITE)
             }

        }


        override fun setContentView(view: View): Builder {
            super.setContentView(view)
            return this
        }

        override fun setGravity(gravity: Int): Builder {
            // The comparison is exact, so only CENTER or CENTER_VERTICAL alone switch to the scale
            // animation. CENTER_VERTICAL or'd with LEFT, for example, keeps the bottom slide set
            // in init.
            if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER) {
                setAnimStyle(AnimAction.ANIM_SCALE)
            }
            super.setGravity(gravity)
            return this
        }

        /**
         * The callback gets the checked chip's text on each confirm, and a second call replaces
         * it.
         */
        fun setListener(callback: (String) -> Unit): Builder{
            this.listener = callback
            Log.i("筛选",callback.toString())
            return this
        }

        /**
         * The height is read again from the current display metrics, in pixels, on every access.
         */
        private val screenHeight: Int
            get() = resources.displayMetrics.heightPixels
    }
}
