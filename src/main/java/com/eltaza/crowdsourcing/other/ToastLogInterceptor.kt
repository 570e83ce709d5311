/*
 * Logs the source file and line of each toast's caller through Timber when logging is on, and
 * never blocks a toast.
 */
package com.eltaza.crowdsourcing.other

import com.eltaza.crowdsourcing.action.ToastAction
import com.hjq.toast.ToastUtils
import com.hjq.toast.config.IToastInterceptor

import timber.log.Timber

/**
 * desc   : 吐司框架日志拦截器
 */
class ToastLogInterceptor : IToastInterceptor {

    override fun intercept(text: CharSequence): Boolean {
        if (!AppConfig.isLogEnable) {
            return false
        }

        val trace: Array<StackTraceElement> = Throwable().stackTrace

        // Scanning starts at index 2 and takes the first frame that has a line number and lies
        // outside ToastUtils and ToastAction. Their nested classes are skipped too, since
        // startsWith also matches those names.
        var index = 2
        while (trace.size > 2 && index < trace.size) {
            val lineNumber: Int = trace[index].lineNumber
            val className: String = trace[index].className
            if (lineNumber > 0 && !className.startsWith(ToastUtils::class.java.name) &&
                !className.startsWith(ToastAction::class.java.name)) {
                Timber.tag("ToastUtils")
                Timber.i("(%s:%s) %s", trace[index].fileName, lineNumber, text.toString())
                break
            }
            ++index
        }
        return false
    }
}
