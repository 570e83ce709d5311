/*
 * Timber debug tree that tags each log line with the caller's "(File.kt:line)" position.
 */
package com.eltaza.crowdsourcing.other

import android.os.Build

import timber.log.Timber

class DebugLoggerTree : Timber.DebugTree() {

    companion object {
        private const val MAX_TAG_LENGTH = 23
    }

    override fun createStackElementTag(element: StackTraceElement): String? {
        var tag = "(" + element.getFileName() + ":" + element.getLineNumber() + ")"
        // Before Android O, tags over 23 characters are cut. For example,
        // "(DebugLoggerTree.kt:104)" has 24 characters and loses its ")".
        if (tag.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(0, MAX_TAG_LENGTH)
        }
        return tag
    }
}
