/*
 * Skeleton request whose path is empty and whose Bean reply type has no fields yet.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 复制 api bean
 */
class CopyApi : IRequestApi {
    override fun getApi(): String {
        return ""
    }

    // 一些其他参数可以添加其中
    class Bean
}
