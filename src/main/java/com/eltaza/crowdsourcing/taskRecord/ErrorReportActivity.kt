/*
 * Takes a photo for an error report, shows a preview of it, and on send saves the raw photo bytes
 * and a TaskData row. start() passes the task, order and group ids as intent extras, and
 * picBasePath is built from them. onPictureTaken stores the bytes and a timestamp, then decodes a
 * preview on an io thread and hands it to PhotoSubscriber on the main thread. The send button
 * needs a spinner choice other than index 0 and non-null imageBytes. It then writes the file and
 * inserts the row on an io thread, reports the write result to UploadSubscriber, and closes the
 * screen at once.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.camera.CameraTextureView
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.map.LocationManager
import com.eltaza.crowdsourcing.other.ImageUtil
import com.blankj.utilcode.util.FileIOUtils
import com.hjq.toast.ToastUtils
import com.tencent.jasmine.camera.CameraConst
import com.tencent.jasmine.camera.api.Camera
import com.tencent.jasmine.camera.api.CameraApi
import com.tencent.jasmine.camera.api.CameraOptions
import java.io.File
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ErrorReportActivity : AppActivity() {
	private var mCamera: Camera? = null
	private var imageBytes: ByteArray? = null
	/**
	 * Stays -1 until a picture arrives, then is set with imageBytes so the file name and the
	 * TaskData timestamp match.
	 */
	private var time: Long = -1
	var bitmap: Bitmap? = null
	/**
	 * When true, the shot button resets the screen instead of capturing.
	 */
	var takePhotoState: Boolean = false
	val taskId by lazy {
		intent.getStringExtra("intent_task_id")
	}
	val orderId by lazy {
		intent.getStringExtra("intent_order_id")
	}
	val groupId by lazy {
		intent.getStringExtra("intent_group_id")
	}
	val errorType = listOf(
		"<点击选择报错类型>", "大门(需完整清晰)", "实地无路", "施工封闭", "交规限行",
		"内部路/步行路无法进入", "路况差/路窄无法进入", "交通管制/临时封路/被占用"
	)
	/**
	 * Each part is joined as text, so ids "t1", "o2", "g3" give "<cache dir>/t1/o2/g3"; any null
	 * part is written as "null".
	 */
	val picBasePath by lazy {
		externalCacheDir?.absolutePath + "/" + taskId + "/" + orderId + "/" + groupId
	}

	override fun getLayoutId(): Int {
		return R.layout.activity_error_report
	}

	override fun initView() {
		initCamera()
		findViewById<TextView>(R.id.tv_shot).setOnClickListener {
			// imageBytes is cleared first so send waits for this shot's bytes, which arrive later
			// through the picture listener.
			if (!takePhotoState) {
				imageBytes = null
				mCamera?.takePicture()
				takePhotoState = true
				findViewById<TextView>(R.id.tv_send).visibility = View.VISIBLE
				findViewById<TextView>(R.id.tv_shot).text = "重新报错拍摄"
			} else {
				findViewById<ImageView>(R.id.ivErrorPic).visibility = View.GONE
				findViewById<TextView>(R.id.tv_send).visibility = View.GONE
				findViewById<TextView>(R.id.tv_shot).text = "报错拍摄"
				takePhotoState = false
			}
		}
		findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }
		findViewById<AppCompatSpinner>(R.id.tv_type).adapter =
			ArrayAdapter(this, R.layout.spinner_item, errorType)
		findViewById<TextView>(R.id.tv_send).setOnClickListener {
			// Index 0 is the prompt entry, not a real error type.
			if (findViewById<AppCompatSpinner>(R.id.tv_type).selectedItemPosition == 0) {
				toast("请选择报错类型。")
				return@setOnClickListener
			}
			// Nothing is sent until the picture of this shot has arrived.
			if (imageBytes == null) return@setOnClickListener
			// The file write and the database insert run off the main thread.
			Observable.just(imageBytes)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.map {
					val path = "$picBasePath/$time"
					val file = File(path)
					// The insert below still happens when this write fails; only this Boolean
					// reaches UploadSubscriber.
					val success = FileIOUtils.writeFileFromBytesByStream(file, imageBytes);
					val taskData = generateTask(time)
					taskData?.let {
						Log.d("MJNTEST", "存数据库")
						TaskDataManager.getInstance().database.dao.insert(taskData)
					}
					success
				}
				.subscribe(UploadSubscriber(this))
			// Finishes without waiting for the chain, which keeps running and later calls finish
			// again through UploadSubscriber.
			finish()
		}
	}

	private fun generateTask(timeStamp: Long): TaskData? {
		// Stored as position + 1, so the first real entry (position 1) is saved as 2.
		val errorTypePos = findViewById<AppCompatSpinner>(R.id.tv_type).selectedItemPosition + 1
		val mapLocation = LocationManager.instance.mapLocation
		// taskId!! and mapLocation!! throw when missing; inside the send chain that error goes to
		// UploadSubscriber.onError and no row is inserted. The row holds a "<time>.jpg" name, but
		// the path it stores is the extension-less file written in the send chain.
		return TaskData(
			taskId!!,
			orderId,
			groupId.toString(),
			mapLocation!!.latitude,
			mapLocation.longitude,
			mapLocation.bearing,
			mapLocation.speed,
			0f,
			1,
			timeStamp,
			true,
			"$timeStamp.jpg",
			"$picBasePath/$timeStamp",
			true,
			errorTypePos
		)
	}

	override fun initData() {
	}

	private fun initCamera() {
		// The view is set up before Camera is built because the options take its textureView.
		findViewById<CameraTextureView>(R.id.camera_texture_view).edge(false)
		findViewById<CameraTextureView>(R.id.camera_texture_view).maxmize()
		findViewById<CameraTextureView>(R.id.camera_texture_view).autoSwitch(false)
		val mOptions = CameraOptions()
			.activity(this)
			.textureView(findViewById<CameraTextureView>(R.id.camera_texture_view).textureView)
			.photoSize(CameraConst.DEFAULT_CAPTURE_SIZE)
			.focusMode(CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE)
			.apiType(CameraOptions.CAMERA_API_1)
		mCamera = Camera(mOptions)
		mCamera?.init()
		// Replaces the continuous focus mode given in the options once the camera is initialized.
		mCamera?.setFocusMode(CameraOptions.CAMERA_FOCUS_MODE_AUTO)
		mCamera?.setOnPictureTakenListener(object : CameraApi.OnPictureTakenListener {
			override fun onPictureTaken(imageData: ByteArray) {
				imageBytes = imageData
				// The time the picture arrived, later used as the file name and TaskData
				// timestamp.
				time = System.currentTimeMillis()
				Observable.just(imageData)
					.map {
						ImageUtil.decryptDecodeBitmap(
							it, 1280, 720
						)
					}
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(PhotoSubscriber(this@ErrorReportActivity))
			}

			override fun onPictureTakenError() {
				ToastUtils.show("拍照片失败了")
			}

		})
	}

	// The back key is ignored; the screen is left via tv_back or after sending.
	override fun onBackPressed() {

	}

	/**
	 * A null context does nothing.
	 */
	companion object {
		fun start(context: Context?, taskId: String, orderId: String, groupId: String) {
			context?.let {
				val intent = Intent(context, ErrorReportActivity::class.java).apply {
					putExtra("intent_task_id", taskId)
					putExtra("intent_order_id", orderId)
					putExtra("intent_group_id", groupId)
				}
				context.startActivity(intent)
			}

		}
	}
}
