/*
 * Restyles the toast library's black style with a translucent rounded background, and reads its
 * text size and padding from dimension resources.
 */
package com.eltaza.crowdsourcing.other

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

import com.eltaza.crowdsourcing.R
import com.hjq.toast.style.BlackToastStyle

class ToastStyle : BlackToastStyle() {

    /** 背景颜色  */
    override fun getBackgroundDrawable(context: Context): Drawable {
        val drawable = GradientDrawable()
        // Black at about 53% alpha (0x88, 136 of 255).
        drawable.setColor(0x88000000.toInt())
        // The corner radius comes from button_circle_size in pixels, because getDimension converts
        // the resource for the current display.
        drawable.cornerRadius = context.resources.getDimension(R.dimen.button_circle_size)
        return drawable
    }

    /** 字体大小  */
    override fun getTextSize(context: Context): Float {
        return context.resources.getDimension(R.dimen.sp_14)
    }

    /** 左右间距  */
    override fun getHorizontalPadding(context: Context): Int {
        // getDimension returns a pixel float and toInt drops its fraction, so a padding of 37.5px
        // becomes 37.
        return context.resources.getDimension(R.dimen.sp_24).toInt()
    }

    /** 上下间距  */
    override fun getVerticalPadding(context: Context): Int {
        return context.resources.getDimension(R.dimen.sp_16).toInt()
    }
}
