/*
 * Suspends to take numbered screenshots of the camera view at a fixed interval for about 900 ms,
 * logging each capture and a final count.
 */
package com.eltaza.crowdsourcing.taskRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun RecordActivity.autoTakePictures(interval: Long) {
    val autoFreshTime = System.currentTimeMillis()
    var picCount = 0
    // 900 毫秒内按间隔截图，期间没有新定位时才截图
    while (System.currentTimeMillis() - autoFreshTime < 900){
        delay(interval)

        withContext(Dispatchers.Main) {
            // Captures stop once a newer location arrives, but the loop keeps waiting until the
            // 900 ms have passed.
            if (lastLocTime < autoFreshTime){
                val ts_diff = System.currentTimeMillis()-autoFreshTime
                picCount += 1
                cameraTextureView?.let { captureAndSaveScreenshot(it, picCount) }
                writeLog("截图执行一次^-^[${autoFreshTime}]-[${picCount}]-[$ts_diff]")
            }
        }
    }

    writeLog("结束本次插值-[${autoFreshTime}]-[${picCount}]")
}
