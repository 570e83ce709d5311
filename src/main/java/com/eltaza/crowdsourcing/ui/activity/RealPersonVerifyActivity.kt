/*
 * Runs a real-name identity check: the user types a name and ID number and attaches three photos
 * (face, emblem, together), each taken by camera or picked from the gallery. Each photo is
 * previewed at once, compressed and uploaded on its own, and the returned URL is kept in the field
 * for its slot. Submit needs both texts and all three URLs, then posts them as JSON. A result with
 * code 0 sets LoginUserInfo.hasVerify and closes the screen; Skip just closes it.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.http.api.IdentifyApi
import com.eltaza.crowdsourcing.http.api.UpdateImageApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.other.ImageUtil
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.dialog.BottomDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import org.json.JSONObject
import java.io.File

class RealPersonVerifyActivity : AppActivity() {
    /**
     * Server URL of the uploaded face photo, filled by uploadImage for slot 0; null until that
     * upload returns, and submit refuses while it is null.
     */
    var fileFace: String? = null
    /**
     * URL for slot 1, set by uploadImage the same way as fileFace.
     */
    var fileEmblem: String? = null
    /**
     * URL for slot 2, set by uploadImage the same way as fileFace.
     */
    var fileTogether: String? = null
    /**
     * Built once, on first use; shown by the image callback before each upload and dismissed in
     * both upload callbacks.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage(getString(R.string.common_loading))
            .create()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_real_persion_verify
    }

    override fun initView() {

        // Each add button passes its preview ImageView and the slot number that uploadImage's when
        // maps to a URL field.
        findViewById<ImageView>(R.id.iv_add_face).setOnClickListener {
            imageChoose(findViewById(R.id.ivFace), 0)
        }
        findViewById<ImageView>(R.id.iv_add_emblem).setOnClickListener {
            imageChoose(findViewById(R.id.ivemblem), 1)
        }
        findViewById<ImageView>(R.id.iv_add_together).setOnClickListener {
            imageChoose(findViewById(R.id.ivTogether), 2)
        }
        findViewById<ShapeTextView>(R.id.tvSubmit).setOnClickListener {
            val code = findViewById<EditText>(R.id.id_code).text?.toString()
            val name = findViewById<EditText>(R.id.id_name).text?.toString()
            // Text is checked before images, so a blank name or ID number is reported even when
            // photos are missing too.
            if (name.isNullOrBlank() || code.isNullOrBlank()) {
                toast("请输入姓名和身份证号")
                return@setOnClickListener
            }
            // A slot stays null while its upload is still running, so submitting too early asks
            // for all images again.
            if (fileEmblem == null || fileFace == null || fileTogether == null) {
                toast("请全部选择后提交")
                return@setOnClickListener
            }
            // Field mapping: emblem goes to idCardBackend, face to idCardFrontend and together to
            // idCardInhand.
            val jsonObject = JSONObject()
            jsonObject.put("idCard", code)
            jsonObject.put("realName", name)
            jsonObject.put("idCardBackend", fileEmblem)
            jsonObject.put("idCardFrontend", fileFace)
            jsonObject.put("idCardInhand", fileTogether)
            EasyHttp.post(this@RealPersonVerifyActivity)
                .api(IdentifyApi())
                .body(JsonBody(jsonObject))
                .request(object : OnHttpListener<HttpData<String>> {
                    override fun onSucceed(result: HttpData<String>?) {
                        if (result != null) {
                            // Only code 0 marks the user verified and closes; any other code
                            // leaves the screen open with no message.
                            if (result.code == 0) {
                                LoginUserInfo.hasVerify = true
                                toast("认证成功")
                                finish()
                            }
                        }
                    }

                    override fun onFail(e: java.lang.Exception?) {

                    }

                })
        }
        findViewById<ShapeTextView>(R.id.tvSkip).setOnClickListener {
            finish()
        }
    }

    override fun initData() {

    }

    /**
     * slot picks the one the uploaded URL fills: 0 face, 1 emblem, 2 together.
     */
    private fun imageChoose(image: ImageView, slot: Int) {
        // Entry order matters: onSelected treats position 0 as camera and any other position as
        // gallery.
        val list = ArrayList<String>()
        list.add("拍照")
        list.add("从相册选择")
        BottomDialog.Builder(this)
            .setList(list)
            .setListener(object : BottomDialog.OnListener<String> {
                override fun onSelected(
                    dialog: BaseDialog?,
                    position: Int,
                    data: String
                ) {
                    // The preview is set from the local file before the upload finishes, so the
                    // image can show while its URL field is still null or holds an earlier upload.
                    val callback: (File) -> Unit = {
                        waitDialog.show()
                        image.visibility = View.VISIBLE
                        image.setImageBitmap(ImageUtils.getBitmap(it))
                        uploadImage(it, slot)
                    }
                    if (position == 0) {
                        getByCamera(callback)
                    } else {
                        getByGallery(callback)
                    }
                }

                override fun onCancel(dialog: BaseDialog?) {
                    dialog?.dismiss()
                }
            })
            .show()
    }

    fun uploadImage(file: File, position: Int) {

        EasyHttp.post(this@RealPersonVerifyActivity)
            .api(UpdateImageApi().apply {
                // The file is compressed toward the 1040000 target before setImage attaches it to
                // the request.
                ImageUtil.compressBmpFileToTargetSize(file, 1040000)
                setImage(file)
            })
            .request(object : OnHttpListener<HttpData<List<String>>> {
                override fun onSucceed(result: HttpData<List<String>>?) {
                    waitDialog.dismiss()
                    // Only the first returned URL is used; a null result or null data stores null
                    // here, which clears that slot's earlier URL.
                    val imageUrl = result?.data?.get(0)
                    // Slot numbers other than 0, 1 or 2 store nothing.
                    when (position) {
                        0 -> {
                            fileFace = imageUrl
                        }

                        1 -> {
                            fileEmblem = imageUrl
                        }

                        2 -> {
                            fileTogether = imageUrl
                        }
                    }
                }

                override fun onFail(e: java.lang.Exception?) {
                    waitDialog.dismiss()

                }

            })
    }


    /**
     * @param listener
     * 通过相机
     */
    private fun getByCamera(listener: ((File) -> Unit)) {
        // The callback runs only when a photo is returned; camera errors just show their details
        // as a toast.
        CameraActivity.start(this, object : CameraActivity.OnCameraListener {
            override fun onSelected(file: File) {
                listener.invoke(file)
            }

            override fun onError(details: String) {
                toast(details)
            }
        })

    }

    /**
     * @param listener
     * 获取相册
     */
    private fun getByGallery(listener: ((File) -> Unit)) {
        ImageSelectActivity.start(
            this,
            1,
            object : ImageSelectActivity.OnPhotoSelectListener {
                override fun onSelected(data: List<String>) {
                    // Only the first selected path is used, and an empty selection does nothing,
                    // so no wait dialog is shown.
                    if (data.isNotEmpty()) {
                        listener.invoke(File(data[0]))
                    }
                }

                override fun onCancel() {

                }
            })
    }
}
