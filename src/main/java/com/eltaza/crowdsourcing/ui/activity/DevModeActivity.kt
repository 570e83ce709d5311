/*
 * Shows a plain TextView with the two server base URLs from Constants, HOST_URL then
 * LOGIN_HOST_URL, one per line.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.eltaza.crowdsourcing.other.Constants

/**
 * 开发者模式页：显示当前连接的服务器
 */
class DevModeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "开发者模式\n${Constants.HOST_URL}\n${Constants.LOGIN_HOST_URL}"
        })
    }
}
