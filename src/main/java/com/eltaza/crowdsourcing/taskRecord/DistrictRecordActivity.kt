/*
 * Runs the collection screen for one task: a detail request fills taskDt, the user picks one of
 * four state labels, takes photos per unit code, saves state and remark locally, and confirms. The
 * toggle listener stores the label in stateStr and switches the visible panels; saveBtn writes it
 * with the remark into a TaskInfoData row that showLastedData reads back. TaskDataManager holds
 * the photo records: showPicPreview draws them by exact unit code, and uploadImage sends those
 * whose first digit fits stateStr. Camera and confirm actions depend on taskDt, so they only work
 * after the detail's success callback runs.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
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
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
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
import java.util.ArrayList

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 *
 * 采集行政区
 *
 */

class DistrictRecordActivity : AppActivity() {


    /**
     * Task detail from the server. It stays null until requestPoiTaskDetail's success callback
     * assigns it. Every camera button and the confirm button read pid and orderId from it, so it
     * is the gate for most actions on this screen.
     */
    var taskDt: PoiTaskDetailRequestApi.TaskDetailInfo? = null

    /**
     * Read once, on first access, from the same extra key that start writes. onCreate dereferences
     * it with !!, so opening this screen without that extra throws before anything else runs.
     */
    val taskId: String? by lazy {
        intent.getStringExtra("intent_task_id")
    }

    /**
     * Holds the text of the checked state toggle, or an empty string before any choice.
     * uploadImage decides which photos to send from it, and saveBtn stores it in the comment1 slot
     * of the saved row.
     */
    var stateStr = ""
    var commentStr = ""

    val taskTemp = "10002"

    /**
     * Copies of the detail's pid and orderId, set in the same callback as taskDt. They stay empty
     * strings until then, and those empty values are what saveBtn writes if it is tapped before
     * the detail arrives.
     */
    var dtTaskID: String? = ""
    var dtOrderID: String? = ""

    companion object {
        /**
         * Opens this screen for the task id pid, passed under the intent_task_id extra that taskId
         * reads back.
         */
        fun start(context: Context, pid: String) {
            val i = Intent(context, DistrictRecordActivity::class.java)
            i.putExtra("intent_task_id", pid)
            context.startActivity(i)

        }


    }


    /**
     * Built on first use and shared by uploadImage, requestCommitPoiTask and showPicPreview. Each
     * of them shows it and dismisses it on its own paths, so one dialog instance serves every wait
     * on this screen.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage(getString(R.string.common_loading))
            .create()
    }

    /**
     * Id of the last state toggle whose panels were applied; 0 means none yet. The not-exist
     * dialog's cancel path uses it to check the previous choice again.
     */
    var lastId = 0

    /**
     * Layout resource for this screen. The stateChoose group, the part2 to part5 panels, and the
     * addPic and pic views looked up in this class are found in it by id.
     */
    override fun getLayoutId(): Int {
        return R.layout.district_record_activity
    }

    /**
     * Starts the thumbnail and saved-state reads before attaching listeners. Both reads run on io
     * and post their results back to the main thread, so the results are applied only after this
     * method has returned and the listeners below are attached.
     */
    override fun initView() {
        taskId?.let {
            showPicPreview(it)
        }
        Log.i("Mao", "图片展示用的-$taskId")
        showLastedData()
        Log.i("Mao", "initView在这里执行开始")

        // Each branch compares the checked LabelToggle's text against the four labels. The layout
        // labels must match those strings exactly, or no branch runs and stateStr holds a label
        // that uploadImage will not recognise.
        findViewById<SingleSelectToggleGroup>(R.id.stateChoose).setOnCheckedChangeListener { _, checkedId ->
            stateStr =
                (findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<View>(findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId) as LabelToggle).text as String
            if ((findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<View>(findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId) as LabelToggle).text == openLabel
            ) {
                // Open and closed differ only in the label stored in stateStr. Both show part2 and
                // part4 and hide part3 and part5. Every branch that applies panels sets textNum to
                // the same value.
                findViewById<TextView>(R.id.textNum).text = "3"
                findViewById<LinearLayout>(R.id.part2).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.part5).visibility = GONE
                findViewById<LinearLayout>(R.id.part3).visibility = GONE
                findViewById<LinearLayout>(R.id.part4).visibility = VISIBLE
                // Remember this accepted choice so that a later cancelled not-exist dialog can
                // check it again.
                lastId = checkedId

                findViewById<TextView>(R.id.describe).text = "拍摄公司名称、公司户号、地址。"


            } else if ((findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<View>(findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId) as LabelToggle).text == closedLabel
            ) {
                findViewById<TextView>(R.id.textNum).text = "3"
                findViewById<LinearLayout>(R.id.part2).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.part5).visibility = GONE
                findViewById<LinearLayout>(R.id.part3).visibility = GONE
                findViewById<LinearLayout>(R.id.part4).visibility = VISIBLE
                lastId = checkedId

                findViewById<TextView>(R.id.describe).text = "拍摄公司名称、公司户号、地址。"

            } else if ((findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<View>(findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId) as LabelToggle).text == notExistLabel
            ) {
                // The not-exist choice changes no panels here and leaves lastId alone;
                // showConfirmDialog applies them only after the user confirms. stateStr has
                // already been set to the label above.
                showConfirmDialog(checkedId)

                findViewById<TextView>(R.id.describe).text = "拍摄公司名称、公司户号、地址。"

            } else if ((findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<View>(findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId) as LabelToggle).text == buildingLabel
            ) {
                // The building choice swaps part2 for part5, keeps part4 and hides part3, so its
                // photo slots come from the 5-group instead of the 2-group.
                findViewById<TextView>(R.id.textNum).text = "3"
                findViewById<LinearLayout>(R.id.part2).visibility = GONE
                findViewById<LinearLayout>(R.id.part5).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility = GONE
                findViewById<LinearLayout>(R.id.part4).visibility = VISIBLE
                lastId = checkedId

                findViewById<TextView>(R.id.describe).text = "拍楼栋名称、外貌、所有水牌"


            }

        }


        // Needs the task detail, since taskDt and its pid must be non-null. The database read runs
        // on io, and UploadCheckSubscriber receives the list on the main thread.
        findViewById<Button>(R.id.confirmBtn).setOnClickListener {
            // Emits the task's photo records that TaskDataManager exports for the detail's pid;
            // UploadCheckSubscriber receives that list.
            Observable.create(object : Observable.OnSubscribe<List<TaskData>> {
                override fun call(subscriber: Subscriber<in List<TaskData>>) {
                    try {
                        subscriber.onNext(
                            TaskDataManager.getInstance().exportPicInfo(
                                taskDt!!.pid!!
                            )
                        )
                    } catch (e: Exception) {
                        // A null taskDt or pid throws NullPointerException inside the try. It is
                        // therefore passed to UploadCheckSubscriber as an error instead of
                        // escaping the click handler.
                        subscriber.onError(e)
                    }
                }

            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UploadCheckSubscriber(this))
        }
        // dtTaskID is "" until the detail arrives, so a save before then stores empty ids. The
        // argument order must follow TaskInfoData: stateStr and the remark take the eighth and
        // ninth slots (comment1 and comment2), which showLastedData reads back.
        findViewById<Button>(R.id.saveBtn).setOnClickListener {
            insertTaskInfoDB(
                TaskInfoData(
                    dtTaskID!!,
                    dtOrderID,
                    "",
                    0.0,
                    0.0,
                    0,
                    0,
                    stateStr,
                    findViewById<EditText>(R.id.remarkEdit).text.toString(),
                    "",
                    0,
                    0
                )
            )
            // Shown as soon as the insert is queued. insertTaskInfoDB runs on io and reports
            // neither success nor failure back to this handler.
            toast("保存成功～")


        }
        // Opens the help page in BrowserActivity.
        findViewById<LinearLayout>(R.id.QA).setOnClickListener {
            BrowserActivity.start(
                context,
                "https://docs.example/help"

            )
        }
        //取图

        findViewById<ShapeRelativeLayout>(R.id.addPic21).setOnClickListener {
            // Each photo slot passes its own unit code as the last argument, along with the
            // detail's pid and orderId. Taps before the detail arrives do nothing, and a detail
            // whose pid or orderId is null throws on !!.
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "21")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic22).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "22")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic23).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "23")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic27).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "27")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic28).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "28")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic29).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "29")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic51).setOnClickListener {
            // The 5-group codes are sent by uploadImage for the open, closed and building labels,
            // together with the 2-group.
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "51")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic52).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "52")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic53).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "53")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic54).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "54")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic55).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "55")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic56).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "56")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic57).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "57")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic58).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "58")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic59).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "59")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic510).setOnClickListener {
            // Three-digit codes such as "510" are distinct from "51" in showPicPreview, which
            // compares whole strings. uploadImage looks only at the first digit, so "510" is
            // treated as a 5-group photo there.
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "510")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic511).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "511")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic512).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "512")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic31).setOnClickListener {
            // The 3-group codes are the only ones uploadImage sends when stateStr is the not-exist
            // label.
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "31")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic32).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "32")

        }
        findViewById<ShapeRelativeLayout>(R.id.addPic33).setOnClickListener {
            if (taskDt != null) POICamera.start(this, taskDt!!.pid!!, taskDt!!.orderId!!, "33")

        }
        Log.i("Mao", "initView在这里执行结束")
    }

    /**
     * Reloads the thumbnails each time the screen comes back to the front. This is how photos
     * taken in the camera screen show up here after returning.
     */
    override fun onResume() {
        super.onResume()
        taskId?.let {
            showPicPreview(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts the detail request. taskDt, dtTaskID and dtOrderID are filled later, by the
        // request's success callback.
        taskDt = requestPoiTaskDetail(taskId!!)
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        Log.i("Mao", "initData在这里执行开始")

        Log.i("Mao", "initData在这里执行结束")
    }


    /**
     * Opens CameraActivity and passes the captured file to callback through CameraCallbackListener.
     */
    private fun getByCamera(callback: (f: File) -> Unit) {
        CameraActivity.start(this, CameraCallbackListener(callback, this@DistrictRecordActivity))
    }

    /**
     * Asks the user to confirm the not-exist choice. Confirm checks checkedId, shows part3 and
     * part4, hides part2 and part5, and records checkedId in lastId. Cancel checks lastId again if
     * an earlier choice was applied; otherwise it leaves the group as it is.
     */
    private fun showConfirmDialog(checkedId: Int) {
        MessageDialog.Builder(this)
            .setTitle("请仔细确认")
            .setMessage(getString(R.string.not_exist))
            .setCancel("我再找找")
            .setConfirm("确实不存在")
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    findViewById<SingleSelectToggleGroup>(R.id.stateChoose).check(checkedId)
                    findViewById<TextView>(R.id.textNum).text = "3"
                    findViewById<LinearLayout>(R.id.part2).visibility = GONE
                    findViewById<LinearLayout>(R.id.part5).visibility = GONE
                    findViewById<LinearLayout>(R.id.part3).visibility = VISIBLE
                    findViewById<LinearLayout>(R.id.part4).visibility = VISIBLE
                    lastId = checkedId
                    dialog!!.dismiss()
                }

                override fun onCancel(dialog: BaseDialog?) {
                    // A lastId of 0 means no state was applied before, so there is nothing to
                    // restore.
                    if (lastId != 0) {
                        findViewById<SingleSelectToggleGroup>(R.id.stateChoose).check(lastId)
                    }

                    dialog!!.dismiss()
                }

            }).show()
    }


    /**
     * Sends the task's not-yet-uploaded photos that fit the current stateStr. The work runs on io
     * in three steps: a DAO query, a filter on the unit-code prefix, and one blocking post per
     * photo. Each response is paired with its record in TaskListAdapter.TaskResult and passed to
     * UploadImageSubscriber on the io thread. This method does not dismiss the wait dialog it
     * shows.
     */
    fun uploadImage(taskId: String, orderId: String) {


        // Runs on the calling thread, before the work moves to io. The dialog is a view, so this
        // method must be called from the main thread.
        waitDialog.show()
        Observable.just(1).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {

                // All of this runs inside map. A DAO failure, or a null or empty unitStr in the
                // filter below, throws here, and RxJava passes it to UploadImageSubscriber's
                // onError.
                val ts = TaskDataManager.getInstance().database.dao
                    .getUnitLastedTaskInfoHaveNotUploaded(taskId)
                val lts = ArrayList<TaskData>()
                // Photos are picked by the first digit of their unit code, which names the panel
                // they were taken in. For example, "510" and "21" pass for openLabel, closedLabel
                // and buildingLabel, while "31" passes only for notExistLabel. Any other stateStr,
                // including the initial empty string, uploads nothing.
                if ((stateStr == openLabel) or (stateStr == buildingLabel)) {
                    for (i in ts) {
                        if (Integer.parseInt(i.unitStr!!.substring(0, 1)) == 2)
                            lts.add(i)
                        if (Integer.parseInt(i.unitStr!!.substring(0, 1)) == 5)
                            lts.add(i)
                    }
                } else if (stateStr == closedLabel) {
                    for (i in ts) {
                        if (Integer.parseInt(i.unitStr!!.substring(0, 1)) == 2)
                            lts.add(i)
                        if (Integer.parseInt(i.unitStr!!.substring(0, 1)) == 5)
                            lts.add(i)
                    }
                } else if (stateStr == notExistLabel) {
                    for (i in ts) {
                        if (Integer.parseInt(i.unitStr!!.substring(0, 1)) == 3)
                            lts.add(i)
                    }
                }


                Log.i("Mao", "ts" + lts.size)
                lts

            }
            .flatMap { Observable.from(it) }
            .map {
                Log.i("Mao", "it-" + it.imagePath)
                // execute blocks the io thread until each response arrives. Photos are therefore
                // posted one after another, in list order.
                val r = EasyHttp.post(this)
                    .api(
                        UpdateImagesApi().apply {
                            setImage(File(it.imagePath))
                            setTaskID(taskId)
                            setOrderID(orderId)
                            // Every photo is sent with group id "0" and the same task and order
                            // ids passed into uploadImage.
                            setGroupID("0")
                            // The name sent is the part of imageName before the first dot, so
                            // "a.b.jpg" becomes "a". A name with no dot is sent whole. The file
                            // type is always sent as jpg.
                            setFileName(it.imageName.split(".")[0])
                            setFileType("jpg")
                        }
                    ).execute(object : ResponseClass<HttpData<String>>() {})
                TaskListAdapter.TaskResult(it, r)
            }
            .subscribe(UploadImageSubscriber(taskId, orderId, this))
    }

    /**
     * Submits the task result, using json as the raw request body. The callback checks, in order,
     * for an expired login, a null result and success == false. Each check stops with a toast and
     * dismisses the wait dialog. Only a full success disables confirmBtn and closes the screen.
     */
    fun requestCommitPoiTask(json: String) {
        val request = EasyHttp.post(this).api(PoiTaskCommitRequestApi()).body(
            JsonBody(
                json
            )
        )
        request.request(object : OnHttpListener<PoiTaskCommitRequestApi.TaskRes> {

            override fun onSucceed(result: PoiTaskCommitRequestApi.TaskRes?) {
                // The safe calls let this check run before the null check. A null result fails
                // both comparisons and falls through to the next check.
                if ((result?.code == 401) or (result?.code == 403)) {
                    ToastUtils.show("登录失效，请重新登录")
                    LoginActivity.start(context)
                    // Passes LoginActivity's class to finishAllActivities after starting the login
                    // screen.
                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)

                    waitDialog.dismiss()
                    return
                }
                if (result == null) {
                    ToastUtils.show("提交返回空")
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter  requestCommitTask  返回空"))
                    waitDialog.dismiss()
                    return
                }
                if (result.success == false) {
                    ToastUtils.show("提交success=false " + result.desc)
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter   requestCommitTask   ${result.desc}"))
                    waitDialog.dismiss()
                    return
                }
                // Marks the button as submitted and disables it before finish, so it cannot be
                // tapped again while the screen closes.
                findViewById<Button>(R.id.confirmBtn).text = "已提交"
                findViewById<Button>(R.id.confirmBtn).isEnabled = false
                waitDialog.dismiss()
                ToastUtils.show("提交成功")
                finish()

            }

            // A transport failure leaves confirmBtn enabled, so the user can submit again.
            override fun onFail(e: Exception?) {
                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter  requestCommitTask  请求失败" + e))
                waitDialog.dismiss()
                ToastUtils.show("提交失败，请重新提交")


            }

        })

    }

    var imageCount = 0
    fun uploadSingleImage() {

        imageCount++
        if ((context is HomeActivity) && !(context as HomeActivity).isFinishing) {
            (context as HomeActivity).runOnUiThread {
            }
        }


    }

    /**
     * Fetches the detail for pid and applies it to the screen from the success callback. Four
     * cases return early and leave taskDt untouched, so the camera buttons stay inert: a null
     * result, code 401 or 403, success == false, or null data. An expired login here only shows a
     * toast; it does not go to the login screen as the commit path does.
     */
    private fun requestPoiTaskDetail(pid: String): PoiTaskDetailRequestApi.TaskDetailInfo? {
        var tdi: PoiTaskDetailRequestApi.TaskDetailInfo? = null
        val request = EasyHttp.get(this)
            .api(PoiTaskDetailRequestApi(pid))
        request.request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail> {

            override fun onSucceed(result: PoiTaskDetailRequestApi.TaskDetail?) {
                if (result == null) {
                    BuglyLog.e("requestTaskDetail", "返回空")
                    return


                }
                if ((result.code == 401) or (result.code == 403)) {
                    this@DistrictRecordActivity.toast("登录失效，请重新登录")
                    return
                }
                if (result.success == false) {
                    BuglyLog.e("requestTaskDetail", result.desc)
                    return
                }
                if (result.data == null) {
                    BuglyLog.e("requestTaskDetail", result.errTrace)
                    return
                }
                // From here tdi is non-null. taskDt, dtTaskID and dtOrderID are set together, so
                // save, camera and upload all use the same ids.
                tdi = result.data

                findViewById<TextView>(R.id.taskTitle).text = tdi?.packageName
                taskDt = tdi
                dtTaskID = tdi?.pid
                dtOrderID = tdi?.orderId
                if (tdi?.picUrl != null) {


                    if (tdi!!.picUrl!!.startsWith("http")) {
                        findViewById<ImageView>(R.id.poiHisPic).setImageURI(null)
                        Glide.with(this@DistrictRecordActivity).load(tdi?.picUrl)
                            .into(findViewById<ImageView>(R.id.poiHisPic))
                        findViewById<ImageView>(R.id.poiHisPic).visibility = VISIBLE
                    }


                }


            }

            override fun onFail(e: Exception?) {
                BuglyLog.e("requestTaskDetail", "请求失败" + e)
                Log.i("Mao", "fa")

            }

        })
        return tdi


    }

    /**
     * Inserts the row on an io thread and returns at once, so callers get no completion or error
     * signal.
     */
    fun insertTaskInfoDB(taskInfoData: TaskInfoData) {
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                TaskDataManager.getInstance().database.dao.insert(taskInfoData)
            }
    }


    /**
     * Restores the last saved remark and state toggle for taskId. The row is read on io and
     * applied on the main thread. A null taskId emits null, which clears remarkEdit and checks no
     * toggle.
     */
    fun showLastedData() {
        Observable.create(object : Observable.OnSubscribe<TaskInfoData?> {
            override fun call(subscriber: Subscriber<in TaskInfoData?>?) {
                try {
                    subscriber?.onNext(
                        taskId?.let {
                            TaskDataManager.getInstance().database.dao.getTaskInfoData(
                                it
                            )
                        }
                    )
                } catch (e: java.lang.Exception) {
                    subscriber?.onError(e)
                }
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<TaskInfoData?>() {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }


                override fun onNext(traceInfo: TaskInfoData?) {
                    findViewById<EditText>(R.id.remarkEdit).setText(traceInfo?.comment2)
                    // The stored comment1 is compared with the same four labels that the
                    // toggle listener writes into stateStr.
                    if (traceInfo?.comment1 == openLabel) {
                        findViewById<LabelToggle>(R.id.stateOpen).isChecked = true
                    } else if (traceInfo?.comment1 == buildingLabel) {
                        findViewById<LabelToggle>(R.id.building).isChecked = true

                    } else if (traceInfo?.comment1 == closedLabel) {
                        findViewById<LabelToggle>(R.id.stateClosed).isChecked =
                            true

                    } else if (traceInfo?.comment1 == notExistLabel) {
                        findViewById<LabelToggle>(R.id.stateNothing).isChecked = true

                    } else {
                        // Reached when the emitted row is null or its comment1 matches none of the
                        // four labels.
                        Log.i("Mao", "初始化按钮有问题。")
                    }
                }

            })
    }


    /**
     * Fills each thumbnail whose unit code matches a stored photo record for taskID. Codes are
     * compared exactly, so "51" and "510" reach different views, and any code outside the listed
     * set is ignored. When two records share a code, the later one in the list wins, because it
     * draws over the same view. Bitmaps are decoded on the main thread while the wait dialog
     * shows.
     */
    fun showPicPreview(taskID: String) {
        Observable.create(object : Observable.OnSubscribe<Any> {
            override fun call(subscriber: Subscriber<in Any>) {
                try {
                    subscriber.onNext(
                        TaskDataManager.getInstance().exportPicInfo(taskID)
                    )
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            }

        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<Any>() {
                override fun onCompleted() {}
                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }

                override fun onNext(traceInfo: Any?) {
                    waitDialog.show()
                    // The emission is typed Any, so the list type is asserted here before the
                    // loop.
                    var taskDatas = traceInfo as List<TaskData>

                    for (i in taskDatas) {

                        if (i.unitStr == "21") {
                            findViewById<ImageView>(R.id.pic21).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic21).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "22") {
                            findViewById<ImageView>(R.id.pic22).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic22).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "23") {
                            findViewById<ImageView>(R.id.pic23).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic23).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "27") {
                            findViewById<ImageView>(R.id.pic27).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic27).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "28") {
                            findViewById<ImageView>(R.id.pic28).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic28).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "29") {
                            findViewById<ImageView>(R.id.pic29).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic29).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "31") {
                            findViewById<ImageView>(R.id.pic31).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic31).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "32") {
                            findViewById<ImageView>(R.id.pic32).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic32).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "33") {
                            findViewById<ImageView>(R.id.pic33).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic33).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "51") {
                            findViewById<ImageView>(R.id.pic51).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic51).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "52") {
                            findViewById<ImageView>(R.id.pic52).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic52).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "53") {
                            findViewById<ImageView>(R.id.pic53).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic53).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "54") {
                            findViewById<ImageView>(R.id.pic54).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic54).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "55") {
                            findViewById<ImageView>(R.id.pic55).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic55).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "56") {
                            findViewById<ImageView>(R.id.pic56).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic56).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "57") {
                            findViewById<ImageView>(R.id.pic57).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic57).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "58") {
                            findViewById<ImageView>(R.id.pic58).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic58).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "59") {
                            findViewById<ImageView>(R.id.pic59).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic59).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "510") {
                            findViewById<ImageView>(R.id.pic510).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic510).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "511") {
                            findViewById<ImageView>(R.id.pic511).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic511).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        } else if (i.unitStr == "512") {
                            findViewById<ImageView>(R.id.pic512).visibility =
                                VISIBLE
                            findViewById<ImageView>(R.id.pic512).setImageBitmap(
                                ImageUtils.getBitmap(
                                    File(
                                        i.imagePath
                                    )
                                )
                            )
                        }

                    }

                    // Closes the dialog opened at the start of onNext once every record has been
                    // drawn.
                    waitDialog.dismiss()
                }

            })
    }

    /**
     * These must equal the toggle texts in the layout exactly. The toggle listener, uploadImage
     * and showLastedData all compare against these values, and saved rows store them as comment1.
     */
    val openLabel = "公司营业中"
    val closedLabel = "公司未营业"
    val notExistLabel = "不存在"
    val buildingLabel = "拍楼栋"

}
