/*
 * Fragment that re-applies a dark-font status bar on every resume when a subclass enables it. By
 * default it does nothing.
 */
package com.eltaza.crowdsourcing.app

import com.gyf.immersionbar.ImmersionBar

/**
 * 可自己设置状态栏的 Fragment
 */
abstract class TitleBarFragment<A : AppActivity> : AppFragment<A>() {

    /** 为 true 时本 Fragment 显示时设置状态栏 */
    protected open fun isStatusBarEnabled(): Boolean = false

    override fun onResume() {
        super.onResume()
        if (isStatusBarEnabled()) ImmersionBar.with(this).statusBarDarkFont(true).init()
    }
}
