package com.eltaza.crowdsourcing.ui.fragment

import android.content.res.Resources

/**
 * dp 转 px
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

// 与上面的 getter 同为 getDp(int)，换个 JVM 名
@JvmName("dpToPx")
fun getDp(value: Int): Int = value.dp
