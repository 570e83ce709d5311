/*
 * Holds app-wide settings that stay for the life of the process, intent keys and fixed limits,
 * plus helpers that save group ids in the default MMKV store. Each group id is kept per task and
 * per order. The key is built by joining taskId, orderId and a suffix, with nothing between them.
 * Both host URLs start at the formal addresses, and other code can reassign them at runtime.
 */
package com.eltaza.crowdsourcing.other

import android.os.Handler

import com.eltaza.crowdsourcing.app.AppApplication
import com.tencent.mmkv.MMKV

object Constants {
    var application: AppApplication? = null
    var DEVELOP_STATE = false // true 为联调版本, false为正式版本
    var DEV_CHECK_STATE = false // 更新检测地址

    //    变量会传递的intent
    const val INTENT_ORDER_ID = "intent_order_id"
    const val INTENT_GROUP_ID = "intent_group_id"
    const val INTENT_TASK_ID = "intent_task_id"
    const val INTENT_TEMP_INFO = "intent_temp"

    const val RESTART_GROUP_MIN = 30 // 分组间隔最短时间 mini
    const val MARKER_ZINDEX = 3

    const val poi_task_receive_dis_limit = 150
    const val road_task_receive_dis_limit = 200000 // 指定地点接单范围


    const val JSON_FILE_NAME = "trackInfo.json"

    var uiHandler: Handler? = null // 主线程Handler

    const val MAX_LINK_RENDER = 200 // 轨迹绘制的最大点数
    var disInterval = 8 // 采集周期 m,当前后两次的定位距离大于这个预设值的时候才会记录数据
    var maxTakePicNums = 10  // 同时拍照的最大张数

    const val RECORD_START = "record" // 记录动作开始


    const val TASK_EXECUTE_REQUEST = 500

    //    用户信息
    var USER_UNIONID = "baiteAppUser" // 用户统一标识  我的id
    var USER_NAME:String? = null// 用户姓名
    var USER_NICKNAME:String? = null // 用户昵称
    var USER_TEL:String? = null // 用户手机号
    var USER_IDENTITY:String? = null // 用户身份

    var DEV_URL = "https://portal-test.example/bs-mgr-app/"
    var FORMAL_URL = "https://portal.example/bs-mgr-app/"
    /**
     * Requests go to the formal address unless something reassigns this var, for example to
     * DEV_URL.
     */
    var HOST_URL = FORMAL_URL
    const val LOGIN_BASE_URL = "https://portal.example/"
    const val LOGIN_TEST_URL = "https://portal-test.example/"
    var LOGIN_HOST_URL =  LOGIN_BASE_URL

    //    筛选设置
    var FILTER_STATE = "全部" // 0 进行中 1 暂缓中 2 待处理 3 已完成
    var FILTER_CONTENT = "全部" // 筛选内容
    var taskType = "road" // 任务类型 poi任务或者是road任务

    var showReceiveState = true // 是否显示接单按钮
    var MY_TASK_TAB_STATE = 0 //我的任务状态 0留存，1完成 2 导出
    var tabSelected: String = "0" // 当前关于投诉的页面

    /**
     * Suffixes are appended to taskId and orderId to build the MMKV keys. Because the two suffixes
     * differ, the max group and the uploaded group for one task and order never share a key.
     */
    val MAX_GROUP = "maxg" //当前未上传的分组中最大的
    val UPLOADED_GROUP = "uploadg" //当前已经上传的分组id


    var LASTED_VERSION_FLAG = true
    var TEST_CAMERA_PASS_FLAG = 1


    //    分组操作
    fun getMaxGroup(taskId: String?, orderId: String?): Int {
        return MMKV.defaultMMKV().getInt("" + taskId + orderId + MAX_GROUP, -1)
    }

    fun setMaxGroup(taskId: String?, orderId: String?, groupId: Int) {
        // Overwrites the stored value without comparing it to the current max, so the caller
        // decides what counts as the maximum.
        MMKV.defaultMMKV().putInt("" + taskId + orderId + MAX_GROUP, groupId)
    }

    fun setUploadedGroup(taskId: String?, orderId: String?, groupId: Int) {
        MMKV.defaultMMKV().putInt("" + taskId + orderId + UPLOADED_GROUP, groupId)
    }

    fun getUploadedGroup(taskId: String?, orderId: String?): Int {
        // A result of -1 means no group has been recorded as uploaded for this task and order.
        return MMKV.defaultMMKV().getInt("" + taskId + orderId + UPLOADED_GROUP, -1)
    }
}
