/*
 * Measures and empties the app's internal and external cache directories, skipping the external
 * one when it is unavailable.
 */
package com.eltaza.crowdsourcing.manager

import android.content.Context
import android.text.format.Formatter

/**
 * 缓存：内部和外部缓存目录的大小与清除
 */
object CacheDataManager {

    private fun dirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    fun getTotalCacheSize(context: Context): String = Formatter.formatFileSize(
        context, dirs(context).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } })

    fun clearAllCache(context: Context) {
        // Deletes the contents but keeps the cache directories themselves.
        dirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
