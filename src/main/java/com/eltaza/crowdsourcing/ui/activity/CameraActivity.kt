/*
 * An invisible activity wrapped around the system camera. start stores the listener in a static
 * field and launches this activity, which asks ACTION_IMAGE_CAPTURE to write into a new file
 * shared through FileProvider. Each result fires one callback: cancel, the file when it is
 * non-empty, or an error. The listener is cleared before that callback.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * 用系统相机拍一张照片，把照片文件交给监听
 */
class CameraActivity : Activity() {

    interface OnCameraListener {
        fun onSelected(file: File)
        fun onError(details: String)
        fun onCancel() {}
    }

    companion object {
        private const val INTENT_KEY_FILE = "file"
        /**
         * The listener is static so it survives recreation of this activity. It holds one caller
         * at a time, and a second start replaces the first.
         */
        private var listener: OnCameraListener? = null

        fun start(activity: Activity, listener: OnCameraListener) {
            this.listener = listener
            activity.startActivity(Intent(activity, CameraActivity::class.java))
        }
    }

    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建时沿用原来的文件，不再打开相机
        savedInstanceState?.getString(INTENT_KEY_FILE)?.let {
            file = File(it)
            return
        }
        file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${System.currentTimeMillis()}.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.provider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, 1)
        } catch (e: ActivityNotFoundException) {
            // A missing camera app is reported as an error, and the activity closes without any
            // result.
            listener?.onError("没有可用的相机")
            listener = null
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The path is saved so a recreated activity still checks the same file in
        // onActivityResult.
        outState.putString(INTENT_KEY_FILE, file.path)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The listener is taken and cleared first, so it is called at most once even if a callback
        // starts another capture.
        val l = listener
        listener = null
        when {
            resultCode != RESULT_OK -> l?.onCancel()
            // A zero-length file means the camera wrote nothing, even with RESULT_OK.
            file.length() > 0 -> l?.onSelected(file)
            else -> l?.onError("拍照失败")
        }
        finish()
    }
}
