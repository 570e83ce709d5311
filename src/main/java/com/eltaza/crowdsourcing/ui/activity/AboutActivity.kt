/*
 * Shows the about screen with a hidden switch: seven quick taps in a row on one text view flip the
 * global Constants.DEVELOP_STATE flag and show a toast.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.os.SystemClock
import androidx.appcompat.widget.AppCompatTextView
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.ui.fragment.MineFragment

class AboutActivity : AppActivity() {

    private val developView by lazy { findViewById<AppCompatTextView>(R.id.door) }

    //上一次点击的时间
    private var mLastClickTime: Long = 0
    // 记录点击的次数
    private var mSecretNumber = 0

    //获取布局文件
    override fun getLayoutId(): Int {
        return R.layout.about_activity
    }

    //初始化布局文件
    override fun initView() {
        // 连续快速点击 7 次切换开发者模式
        developView?.setOnClickListener { view ->
            val time = SystemClock.uptimeMillis()
            // 计算与上次点击的间隔
            val intervalTime = time - mLastClickTime
            mLastClickTime = time
            if (intervalTime < MineFragment.MIN_CLICK_INTERVAL) {
                // The count is not reset after reaching 7, so another fast tap makes it 8, and the
                // switch can only flip again after a slow tap has reset it.
                if (++mSecretNumber == 7) {
                    try {
                        if (Constants.DEVELOP_STATE){
                            Constants.DEVELOP_STATE = false
                            toast("你已退出开发者模式")
                        }else{
                            Constants.DEVELOP_STATE = true
                            toast("你已进入开发者模式")
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }else{
                mSecretNumber = 0
            }
        }
    }

    //初始化数据
    override fun initData() {

    }
}
