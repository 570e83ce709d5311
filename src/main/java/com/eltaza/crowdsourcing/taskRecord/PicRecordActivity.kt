/*
 * Screen for taking or choosing photos for one task and recording a state for it. When the screen
 * opens, it requests the task detail from the server, which fills the task and order ids and the
 * title. Five slots, coded "21" to "25", each take an image from the camera or the gallery. Images
 * already stored for a slot are reloaded from TaskDataManager on an io thread and drawn on the
 * main thread. The save button writes a TaskInfoData record, and the confirm button exports the
 * task's pictures to ConfirmSubscriber. uploadImage sends not-yet-uploaded images one at a time,
 * and requestCommitPoiTask sends the final JSON commit and closes the screen if it succeeds.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskInfoData
import com.eltaza.crowdsourcing.http.api.PoiTaskCommitRequestApi
import com.eltaza.crowdsourcing.http.api.PoiTaskDetailRequestApi
import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.CameraActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.ImageSelectActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.eltaza.crowdsourcing.ui.dialog.BottomDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.blankj.utilcode.util.ImageUtils
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.model.ResponseClass
import com.hjq.shape.layout.ShapeRelativeLayout
import com.hjq.toast.ToastUtils
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup
import com.nex3z.togglebuttongroup.button.LabelToggle
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PicRecordActivity : AppActivity() {

    /**
     * Read lazily from the extra that start() stores under INTENT_KEY_TASK_ID. onCreate
     * dereferences it with !!, so the screen must be launched with that extra.
     */
    val taskId: String? by lazy { intent.getStringExtra(INTENT_KEY_TASK_ID) }

    val taskTemp = "10002"
    /**
     * Both ids stay at their initial values until the detail listener copies pid and orderId from
     * the response. The save button and generateTask dereference dtTaskID with !!, so they depend
     * on that response having arrived.
     */
    var dtTaskID: String? = ""
    var dtOrderID: String? = ""
    /**
     * Set by the detail listener. The confirm button reads taskDt!!.pid!!, so it needs a
     * successful detail response first.
     */
    var taskDt: PoiTaskDetailRequestApi.TaskDetailInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The detail request is asynchronous; the returned value is filled in later by its listener
        taskDt = requestPoiTaskDetail(taskId!!)
        super.onCreate(savedInstanceState)
    }

    var imageCount = 0
    /**
     * Counts how many times it is called. The HomeActivity branch only posts an empty block to the
     * UI thread.
     */
    internal fun uploadSingleImage() {
        imageCount++
        if (context is HomeActivity && !(context as HomeActivity).isFinishing) {
            (context as HomeActivity).runOnUiThread {
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.pic_record_activity
    }

    var lastId = 0

    override fun initData() {
        Log.i("Rowan", "initData在这里执行开始")

        Log.i("Rowan", "initData在这里执行结束")


    }


    /**
     * Fills the slots and restores the saved state. It then wires the state toggles, the save and
     * confirm buttons, the help entry and the five photo slots.
     */
    override fun initView() {

        taskId?.let { showPicPreview(it) }

        Log.i("Rowan", "图片展示用的-${taskId}")
        showLastedData()

        // Stores the text of whichever toggle is now checked in stateStr, which the save button
        // then writes. The text is cast to String, so the toggles are expected to hold plain
        // String labels.
        findViewById<SingleSelectToggleGroup>(R.id.stateChoose).setOnCheckedChangeListener { group, checkedId ->
            val singleSelectCombo: SingleSelectToggleGroup = findViewById(R.id.stateChoose)
            val toggle = singleSelectCombo.findViewById<LabelToggle>(singleSelectCombo.checkedId)
            stateStr = toggle.text as String

        }


        // exportPicInfo runs on an io thread, and its result reaches ConfirmSubscriber on the main
        // thread. A missing taskDt or pid throws inside the try, so it reaches
        // ConfirmSubscriber.onError rather than crashing the click.
        findViewById<Button>(R.id.confirmBtn).setOnClickListener {
            Observable.create(Observable.OnSubscribe<Any> { subscriber ->
                try {
                    subscriber.onNext(
                        TaskDataManager.instance.exportPicInfo(taskDt!!.pid!!)
                    )
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    ConfirmSubscriber(this@PicRecordActivity))
        }
        // The record carries the current time in milliseconds and the chosen stateStr. The insert
        // runs later on an io thread, so the toast appears before the write has finished.
        // dtTaskID!! throws on the main thread if the detail response has not set it yet.
        findViewById<Button>(R.id.saveBtn).setOnClickListener {
            insertTaskInfoDB(
                TaskInfoData(

                    dtTaskID!!,
                    dtOrderID,
                    "",
                    0.0,
                    0.0,
                    0,
                    System.currentTimeMillis(),
                    stateStr,
                    "",
                    "",
                    0,
                    0
                )
            )
            toast("保存成功～")
        }
        findViewById<LinearLayout>(R.id.QA).setOnClickListener {
            BrowserActivity.start(
                context,
                "https://app-test.example/help"
            )
        }


        // Each slot links its layout, its ImageView and a code. These codes are the same ones
        // showPicPreview matches against TaskData.unitStr, and they reach generateTask as loc.
        findViewById<ShapeRelativeLayout>(R.id.addPic21).setOnClickListener {
            imageChoose(findViewById(R.id.pic21), "21")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic22).setOnClickListener {
            imageChoose(findViewById(R.id.pic22), "22")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic23).setOnClickListener {
            imageChoose(findViewById(R.id.pic23), "23")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic24).setOnClickListener {
            imageChoose(findViewById(R.id.pic24), "24")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic25).setOnClickListener {
            imageChoose(findViewById(R.id.pic25), "25")
        }

    }

    /**
     * Offers two choices in a bottom sheet. Whichever source returns a file passes it to a
     * SelectCallback bound to this slot's view and code.
     */
    private fun imageChoose(imageView: ImageView, loc: String) {
        val data = ArrayList<String>()
        data.add("拍照")
        data.add("从相册选择")

        BottomDialog.Builder(this)
            .setList(data)
            .setListener(object : BottomDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog?, position: Int, data: String) {
                    // SelectCallback is passed where a (File) -> Unit is expected, so it is a
                    // function type that receives the chosen file.
                    val selectCallback = SelectCallback(this@PicRecordActivity, imageView, loc)
                    // Position 0 is the camera entry, anything else the gallery
                    if (position == 0) {
                        getByCamera(selectCallback)
                    } else {
                        getByGallery(selectCallback)
                    }

                }

                override fun onCancel(dialog: BaseDialog?) {
                    dialog?.dismiss()
                }
            })
            .show()
    }

    /**
     * The callback is wrapped in CameraCallbackListener together with this activity.
     */
    private fun getByCamera(function: (File) -> Unit) {
            CameraActivity.start(this, CameraCallbackListener(function, this))
    }

    /**
     * The same callback is wrapped in GalleryListener for the image picker.
     */
    private fun getByGallery(function: (File) -> Unit) {
        ImageSelectActivity.start(
            this,
            1,
            GalleryListener(function)
        )
    }
    var stateStr: String = ""
    var commentStr: String = ""


    /**
     * Created on first use, and shared by the preview, upload and commit paths. Each path shows or
     * dismisses this one instance.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage(getString(R.string.common_loading))
            .create()
    }


    /**
     * Fire-and-forget write on an io thread. If the database or the dao is null, the ?. chain
     * makes the insert quietly do nothing.
     */
    fun insertTaskInfoDB(taskInfoData: TaskInfoData) {
        Observable.just(1).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io()).subscribe {
                TaskDataManager.instance.database?.dao?.insert(
                    taskInfoData
                )
            }
    }

    /**
     * Loads the stored TaskInfoData for taskId on an io thread and passes it to
     * LastedDataSubscriber on the main thread. A null taskId, database or dao emits null.
     */
    fun showLastedData() {
        Observable.create(Observable.OnSubscribe<Any> { subscriber ->
            try {
                subscriber.onNext(
                    taskId?.let { TaskDataManager.instance.database?.dao?.getTaskInfoData(it) }
                )
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                LastedDataSubscriber()
            )
    }

    /**
     * 按保存的状态（TaskInfoData.comment1）选中对应按钮
     */
    inner class LastedDataSubscriber : Subscriber<Any?>() {
        override fun onCompleted() {}

        override fun onError(e: Throwable?) {
            e?.printStackTrace()
        }

        /**
         * Scans the group's direct children that are LabelToggles and checks the first one whose
         * text equals comment1. For example, a saved comment1 equal to one toggle's label checks
         * that toggle. A null record leaves comment1 null, so no toggle matches.
         */
        override fun onNext(t: Any?) {
            val group = findViewById<SingleSelectToggleGroup>(R.id.stateChoose)
            (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<LabelToggle>()
                .find { it.text == (t as TaskInfoData?)?.comment1 }?.isChecked = true
        }
    }

    /**
     * Reloads the previews each time the screen returns to the foreground. This way the slots show
     * whatever records are stored at that moment.
     */
    override fun onResume() {
        super.onResume()
        taskId?.let { showPicPreview(it) }
    }

    /**
     * Exports the stored TaskData list for the task on an io thread and draws it on the main
     * thread. Only the emission is awaited, because onCompleted is never sent.
     */
    fun showPicPreview(taskID: String) {
        Observable.create<Any>(Observable.OnSubscribe<Any> { subscriber ->
            try {
                subscriber.onNext(
                    TaskDataManager.instance.exportPicInfo(taskID)
                )
            } catch (e: java.lang.Exception) {
                subscriber.onError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<Any>() {
                // The list is cast here so that the call resolves to the private List<TaskData>
                // overload below.
                override fun onNext(o: Any) {
                    onNext(o as List<TaskData>)
                }

                override fun onCompleted() {

                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }

                private fun onNext(traceInfo: List<TaskData>) {
                    // The bitmaps are decoded from disk on the main thread between showing and
                    // dismissing the dialog.
                    waitDialog.show()
                    // Each record updates the view for its unitStr, and codes outside "21" to "25"
                    // are ignored. If two records share a slot, the later one in the list is the
                    // one shown. For example, two "22" entries leave the second image in pic22.
                    for (d in traceInfo) {
                        if (d.unitStr == "21") {
                            findViewById<ImageView>(R.id.pic21).visibility = View.VISIBLE

                            findViewById<ImageView>(R.id.pic21).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        d.imagePath
                                    )
                                )
                            )
                        } else if (d.unitStr == "22") {
                            findViewById<ImageView>(R.id.pic22).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.pic22).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        d.imagePath
                                    )
                                )
                            )
                        } else if (d.unitStr == "23") {
                            findViewById<ImageView>(R.id.pic23).visibility = View.VISIBLE

                            findViewById<ImageView>(R.id.pic23).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        d.imagePath
                                    )
                                )
                            )
                        } else if (d.unitStr == "24") {
                            findViewById<ImageView>(R.id.pic24).visibility = View.VISIBLE

                            findViewById<ImageView>(R.id.pic24).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        d.imagePath
                                    )
                                )
                            )
                        } else if (d.unitStr == "25") {
                            findViewById<ImageView>(R.id.pic25).visibility = View.VISIBLE

                            findViewById<ImageView>(R.id.pic25).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        d.imagePath
                                    )
                                )
                            )
                        }
                    }
                    waitDialog.dismiss()
                }
            })
    }

    companion object {
        private const val INTENT_KEY_TASK_ID: String = "intent_task_id"
        /**
         * The pid passed in becomes taskId in the new activity.
         */
        fun start(context: Context, pid: String) {
            context.startActivity(
                Intent(context, PicRecordActivity::class.java).apply {
                    putExtra(INTENT_KEY_TASK_ID, pid)
                }
            )
        }
    }

    /**
     * The third field is the current time in milliseconds as text. The image name is the text
     * after the last '/'. For example, "/x/y/c.jpg" gives "c.jpg", and a path with no '/' is kept
     * whole. loc is the slot code, "21" to "25".
     */
    internal fun generateTask(filePath: String, loc: String): TaskData {

        // dtTaskID!! throws unless the detail response has already set the id.
        return TaskData(
            dtTaskID!!,
            dtOrderID,
            System.currentTimeMillis().toString(),
            0.0,
            0.0,
            0f,
            0f,
            0f,
            1,
            System.currentTimeMillis(),
            true,
            filePath.substring(filePath.lastIndexOf('/') + 1),
            filePath,
            false,
            0,
            false,
            loc
        )
    }

    /**
     * Shows the wait dialog on the calling thread. It then runs the whole query-and-upload chain
     * on io threads and sends each result to PicUploadSubscriber.
     */
    internal fun uploadImage(taskId: String, orderId: String) {
        waitDialog.show()
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { i ->
                val unitLastedTaskInfoHaveNotUploaded =
                    TaskDataManager.instance.database?.dao?.getUnitLastedTaskInfoHaveNotUploaded(taskId)
                val ts: MutableList<TaskData> = mutableListOf()
                // Only units whose leading digit is at most 2 are uploaded here
                for (task in unitLastedTaskInfoHaveNotUploaded!!) {
                    // For example, "21" gives "2" and is kept, while "31" gives "3" and is
                    // dropped. An empty unitStr or a non-digit first character throws inside map,
                    // and that error goes to the subscriber's onError.
                    val str = task.unitStr
                    val substring = str.substring(IntRange(0, 0))
                    if (Integer.parseInt(substring) <= 2) {
                        ts.add(task)
                    }
                }
                Log.i("Rowan", "ts${ts.size}")
                ts
            }.flatMap {
                // Emits the kept records one by one. Each one is then uploaded with the blocking
                // execute call, so uploads run in sequence and never overlap.
                Observable.from(it)
            }
            .map {
                Log.i("Rowan", "it-${it.imagePath}")

                val response = EasyHttp.post(this)
                    .api(
                        UpdateImagesApi().apply {
                            setImage(File(it.imagePath))
                            setTaskID(taskId)
                            setOrderID(orderId)
                            setGroupID("0")
                            // The name is cut at the first '.', so "a.b.jpg" is sent as "a". The
                            // type is always "jpg".
                            setFileName(it.imageName.split(".")[0])
                            setFileType("jpg")

                        }
                    )
                    .execute<HttpData<String>>(object : ResponseClass<HttpData<String>>() {})

                // Each record is paired with its upload response for PicUploadSubscriber.
                TaskListAdapter.TaskResult(it, response )

            }
            .subscribe(
                PicUploadSubscriber(taskId, orderId, this)
            )
    }

    /**
     * Posts the given JSON body. Every branch of the listener dismisses waitDialog.
     */
    internal fun requestCommitPoiTask(json: String) {
        EasyHttp.post(this)
            .api(PoiTaskCommitRequestApi())
            .body(JsonBody(json))
            .request(object : OnHttpListener<PoiTaskCommitRequestApi.TaskRes?> {
                override fun onSucceed(result: PoiTaskCommitRequestApi.TaskRes?) {

                    // Checked first, and safe on a null result because of ?.. It sends the user to
                    // LoginActivity and calls finishAllActivities with that class.
                    if (result?.code == 401 || result?.code == 403) {
                        ToastUtils.show("登录失效，请重新登录")
                        LoginActivity.start(context)
                        ActivityManager.instance.finishAllActivities(LoginActivity::class.java)

                        waitDialog.dismiss()
                        return

                    }
                    if (result == null) {
                        ToastUtils.show("提交返回空")
                        CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter  requestCommitTask  返回空"))

                        waitDialog.dismiss()
                        return
                    }
                    // Only an explicit false counts as failure. A null success falls through to
                    // the branch that shows success and finishes the screen.
                    if (result.success == false) {
                        ToastUtils.show("提交success=false ${result.desc}")
                        CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter   requestCommitTask   ${result.desc}"))

                        waitDialog.dismiss()
                        return
                    } else {
                        waitDialog.dismiss()
                        ToastUtils.show("提交成功")
                        finish()
                    }

                }
                override fun onFail(e: Exception?) {
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter  requestCommitTask  请求失败$e"))
                    waitDialog.dismiss()
                    ToastUtils.show("提交失败，请重新提交")

                }
            })
    }

    /**
     * Any outcome other than success only logs or toasts and leaves the fields unchanged. These
     * outcomes are a null result, code 401 or 403, success == false, or null data.
     */
    private fun requestPoiTaskDetail(pid: String): PoiTaskDetailRequestApi.TaskDetailInfo? {
        var taskDt: PoiTaskDetailRequestApi.TaskDetailInfo? = null
        EasyHttp.get(this)
            .api(
                PoiTaskDetailRequestApi(pid)
            )
            .request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail?> {
                override fun onSucceed(result: PoiTaskDetailRequestApi.TaskDetail?) {
                    if (result == null) {
                        BuglyLog.e("requestTaskDetail", "返回空")
                        return
                    } else if (result.code == 401 || result.code == 403) {
                        toast("登录失效，请重新登录")
                        return
                    } else if (result.success == false) {
                        BuglyLog.e("requestTaskDetail", result.desc)
                        return
                    } else if (result.data == null) {
                        BuglyLog.e("requestTaskDetail", result.errTrace)

                        return
                    }

                    // Sets the title from packageName. It then copies the response into the
                    // activity's taskDt, dtTaskID and dtOrderID, which the save, confirm and
                    // generateTask paths read.
                    taskDt = result.data

                    findViewById<TextView>(R.id.taskTitle).text =

                        taskDt?.packageName

                    // The local taskDt shadows the field, so the field is reached through
                    // this@PicRecordActivity.
                    this@PicRecordActivity.taskDt = taskDt
                    dtTaskID = taskDt?.pid
                    dtOrderID = taskDt?.orderId
                }

                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestTaskDetail", "请求失败$e")
                    Log.i("Rowan", "fa")

                }
            })
        return taskDt
    }


}
