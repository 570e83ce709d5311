/*
 * Wraps one download URL for EasyHttp, returning it unchanged as the request path.
 */
package com.eltaza.crowdsourcing.http.api

import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

/**
 * 下载任务的道路包（TaskLinkData 的 json）：url 是完整地址，所以 host 为空。
 */
class TaskLindDownloadApi(private val url: String) : IRequestApi, IRequestHost {

    override fun getApi(): String = url

    override fun getHost(): String = ""
}
