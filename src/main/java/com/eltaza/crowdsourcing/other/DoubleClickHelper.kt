package com.eltaza.crowdsourcing.other

import android.os.SystemClock

object DoubleClickHelper {
    /**
     * 最近两次点击的时间
     */
    private val TIME_ARRAY = LongArray(2)

    /**
     * 是否是快速点击
     *
     * @return true 是快速点击
     * false 不是快速点击
     */
    val isOnDoubleClick: Boolean
        get() = isOnDoubleClick(1500)

    /**
     * 判断是否为快速点击
     *
     * @return true 是快速点击
     * false 不是快速点击
     */
    fun isOnDoubleClick(time: Int): Boolean {
        // Shifts the previous click time into the older slot. Every call records a click, even one
        // reported as fast.
        System.arraycopy(TIME_ARRAY, 1, TIME_ARRAY, 0, TIME_ARRAY.size - 1)
        TIME_ARRAY[TIME_ARRAY.size - 1] = SystemClock.uptimeMillis()
        // True if the previous click was within time ms, e.g. clicks at uptime 1000 and 2000 with
        // 1500 give true.
        return TIME_ARRAY[0] >= SystemClock.uptimeMillis() - time
    }
}
