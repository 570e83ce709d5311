/*
 * Turns a denied permission request into feedback for the user. In onDenied, a denial with never
 * set opens a blocking dialog that sends the user to the system permission settings, and any other
 * denial only shows a toast. The dialog is built over the activity that ActivityManager reports as
 * topmost. Its message comes from getPermissionHint, which maps each denied permission string to a
 * localized group name. The class is abstract, so subclasses supply the rest of
 * OnPermissionCallback, and only denial handling lives here.
 */
package com.eltaza.crowdsourcing.other

import android.content.Context
import android.os.Build
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.toast.ToastUtils

abstract class PermissionCallback : OnPermissionCallback {

    /**
     * When never is true the user can only grant the permissions from settings, so the dialog is
     * shown; otherwise a toast explains the failure.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        if (never) {
            showPermissionDialog(permissions)
        } else if (permissions.size == 1 && "android.permission.ACCESS_BACKGROUND_LOCATION" == permissions[0]) {
            ToastUtils.show(R.string.common_permission_fail_4)
        } else {
            ToastUtils.show(R.string.common_permission_fail_1)
        }
    }

    /**
     * 显示授权失败的对话框
     */
    protected fun showPermissionDialog(permissions: MutableList<String>) {
        val activity = ActivityManager.getInstance().getTopActivity()
        // The dialog needs a live activity as its window; if none is on top, or it is finishing or
        // destroyed, nothing is shown at all.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // 弹出对话框，引导用户前往设置页手动授权
        MessageDialog.Builder(activity)
            .setTitle(R.string.common_permission_alert)
            .setMessage(getPermissionHint(activity, permissions))
            .setConfirm(R.string.common_permission_goto)
            // 不显示取消按钮
            .setCancel(null)
            // 设置对话框不可取消
            .setCancelable(false)
            .setListener(object : MessageDialog.OnListener {
                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }

                override fun onConfirm(dialog: BaseDialog?) {
                    // Opens the settings page for exactly the list that was denied, so the user
                    // can grant the same permissions by hand.
                    XXPermissions.startPermissionActivity(activity, permissions)
                }
            })
            .show()
    }

    /**
     * 获取授权失败的提示
     */
    protected fun getPermissionHint(context: Context, permissions: MutableList<String>): String {
        // An empty list has nothing to name, so the generic fail_2 text is returned.
        if (permissions.isEmpty()) {
            return context.getString(R.string.common_permission_fail_2)
        }
        val hints =
            ArrayList<String?>()
        for (permission in permissions) {
            val permissionName =
                when (permission) {
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.MANAGE_EXTERNAL_STORAGE" ->
                        context.getString(R.string.common_permission_storage)

                    "android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION" ->
                        if (!(permissions.contains("android.permission.ACCESS_FINE_LOCATION") ||
                                    permissions.contains("android.permission.ACCESS_COARSE_LOCATION"))
                        ) {
                            // Chosen when the denied list holds neither fine nor coarse location,
                            // so only background location was refused. For example, [BACKGROUND]
                            // yields the background text, while [FINE, BACKGROUND] yields the
                            // general location text for both entries, and those then collapse into
                            // one hint.
                            context.getString(R.string.common_permission_location_background)
                        } else {
                            context.getString(R.string.common_permission_location)
                        }

                    "android.permission.WRITE_CALL_LOG",
                    "android.permission.READ_CALL_LOG",
                    "android.permission.PROCESS_OUTGOING_CALLS" -> context.getString(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Android 10 (Q) the call-log permissions get their own name; on
                            // older versions they are shown under the phone group.
                            R.string.common_permission_call_log
                        } else {
                            R.string.common_permission_phone
                        }
                    )
                    "android.permission.CALL_PHONE",
                    "com.android.voicemail.permission.ADD_VOICEMAIL",
                    "android.permission.USE_SIP",
                    "android.permission.READ_PHONE_NUMBERS",
                    "android.permission.READ_PHONE_STATE" ->
                        context.getString(R.string.common_permission_phone)

                    "android.permission.CAMERA" ->
                        context.getString(R.string.common_permission_camera)

                    "android.permission.ANSWER_PHONE_CALLS" ->
                        context.getString(R.string.common_permission_phone)

                    "android.permission.GET_ACCOUNTS",
                    "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS" ->
                        context.getString(R.string.common_permission_contacts)

                    "android.permission.RECORD_AUDIO" ->
                        context.getString(R.string.common_permission_microphone)

                    "android.permission.SEND_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.RECEIVE_MMS",
                    "android.permission.RECEIVE_WAP_PUSH",
                    "android.permission.READ_SMS" ->
                        context.getString(R.string.common_permission_sms)

                    "android.permission.WRITE_CALENDAR",
                    "android.permission.READ_CALENDAR" ->
                        context.getString(R.string.common_permission_calendar)

                    "android.permission.BODY_SENSORS" ->
                        context.getString(R.string.common_permission_sensors)

                    "android.permission.ACTIVITY_RECOGNITION" -> context.getString(R.string.common_permission_activity_recognition)

                    "android.permission.SYSTEM_ALERT_WINDOW" -> context.getString(R.string.common_permission_window)

                    "android.permission.REQUEST_INSTALL_PACKAGES" -> context.getString(R.string.common_permission_install)

                    "android.permission.WRITE_SETTINGS" -> context.getString(R.string.common_permission_setting)

                    "android.permission.NOTIFICATION_SERVICE" -> context.getString(R.string.common_permission_notification)

                    else -> null
                }
            // Permissions not listed map to null and are skipped. A name that was already added is
            // skipped too, so READ_ and WRITE_EXTERNAL_STORAGE together give one storage hint, and
            // hints keep their first-seen order.
            if (permissionName == null || hints.contains(permissionName)) {
                continue
            }


            hints.add(permissionName)
        }


        // If no permission mapped to a name, this falls back to fail_2, the same text as the empty
        // case.
        return if (!hints.isEmpty()) {
            val builder = StringBuilder()
            for (name in hints) {
                // Names are joined with the ideographic comma "、" and no leading separator, so
                // [storage, camera] becomes "storage、camera".
                if (builder.length == 0) {
                    builder.append(name)
                } else {
                    builder.append("、").append(name)
                }
            }
            // A space is appended after the joined names before they are formatted into fail_3.
            context.getString(R.string.common_permission_fail_3, builder.append(" ").toString())
        } else {
            context.getString(R.string.common_permission_fail_2)
        }
    }
}
