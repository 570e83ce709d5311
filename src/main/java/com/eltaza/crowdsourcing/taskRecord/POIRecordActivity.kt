/*
 * Records one point-of-interest task. It fetches the task detail for the id passed in the intent,
 * lets the user choose one of three state labels, shows the photos stored locally for each
 * numbered slot, and saves a remark with the chosen state. On confirm it checks the photo counts
 * the chosen state needs, uploads the matching unsent photos one by one, writes and uploads a
 * track JSON file, and then posts the commit request. The mutable fields are shared across these
 * steps: taskDt and the dt ids come from the detail response, stateStr and lastId from the toggle
 * group, and waitDialog spans the long operations. Photo rows are keyed by a two-digit unitStr
 * whose first digit is the photo group.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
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
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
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
import com.hjq.http.listener.OnUpdateListener
import com.hjq.http.model.ResponseClass
import com.hjq.shape.layout.ShapeRelativeLayout
import com.hjq.toast.ToastUtils
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup
import com.nex3z.togglebuttongroup.button.LabelToggle
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File

/**
 * initData, initView and getLayoutId are the AppActivity hooks this screen fills in. The rest of
 * the work hangs off the listeners that initView installs.
 */
class POIRecordActivity : AppActivity() {

    companion object {

        /**
         * Puts the pid under the same "intent_task_id" key that taskId reads lazily, so both must
         * keep the same key.
         */
        fun start(context: Context, pid: String) {
            val intent = Intent(context, POIRecordActivity::class.java)
            intent.putExtra("intent_task_id", pid)
            context.startActivity(intent)
        }
    }

    /**
     * Incremented once for each upload result delivered to the upload chain's onNext, whether or
     * not that upload succeeded.
     */
    var imageCount = 0
    /**
     * Toggle id of the last state the screen accepted. 0 means none yet, and the cancel branch of
     * showConfirmDialog relies on that to decide whether to restore a previous choice.
     */
    var lastId : Int = 0
    /**
     * Stays null until the detail response arrives. The camera slot clicks test it first, while
     * the confirm and upload paths dereference it with !!.
     */
    var taskDt : PoiTaskDetailRequestApi.TaskDetailInfo?= null

    /**
     * Read once from the intent on first use. It is null when the activity was started without the
     * extra.
     */
    val taskId: String? by lazy { intent.getStringExtra("intent_task_id") }

    override fun onCreate(savedInstanceState: Bundle?) {
        // taskId!! throws if the extra is missing. The detail listener also assigns taskDt itself
        // inside its success callback once the response arrives.
        taskDt = requestPoiTaskDetail(taskId!!)
        super.onCreate(savedInstanceState)
    }

    /**
     * Text of the checked state toggle, used for the photo check, the upload filter, the saved row
     * and the JSON type code. Every comparison is against the exact label, so changing a toggle's
     * text in the layout silently changes behaviour.
     */
    var stateStr : String =""
    var commentStr : String = ""
    val taskTemp = "10002"
    /**
     * dtTaskID and dtOrderID start as empty strings and are replaced with pid and orderId from the
     * detail response. The save button uses them as the keys of the stored TaskInfoData row.
     */
    var dtTaskID : String? ="";
    var dtOrderID : String? ="";
    //初始化数据关联
    override fun initData() {
        // Only logs. Loading the stored data happens in initView and in the detail request started
        // from onCreate.
        Log.i("Mao", "initData在这里执行开始")

        Log.i("Mao", "initData在这里执行结束")
    }

    /**
     * One lazily built loading dialog shared by the preview, upload and commit paths. Each of
     * those paths dismisses it on its own success and failure branches.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage(getString(R.string.common_loading))
            .create()
    }

    //视图相关初始化设置
    override fun initView() {
        //加载图片预览
        taskId?.let { showPicPreview(it) }
        Log.i("Mao","图片展示用的-"+taskId)
        //根据taskId获取最新的备注和选择的状态,并显示
        showLastedData()

        Log.i("Mao", "initView在这里执行开始")

        //拍摄状态选择
        findViewById<SingleSelectToggleGroup>(R.id.stateChoose).setOnCheckedChangeListener { _, checkedId ->
            val pl = findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById<LabelToggle>(
                findViewById<SingleSelectToggleGroup>(
                    R.id.stateChoose
                ).checkedId
            )
            // Reads the label through the group's current checkedId and stores it as stateStr.
            // This happens for every choice, including "不存在", where the label is stored before its
            // confirmation dialog is answered.
            stateStr = pl.text as String
            // "营业中" shows part2 and part4, hides part3 and part5, and sets textNum to 3. "未营业"
            // below also shows part3 and sets textNum to 4.
            if(pl.text =="营业中") {
                findViewById<TextView>(R.id.textNum).text = "3"
                findViewById<LinearLayout>(R.id.part2).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part4).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.part5).visibility = View.GONE
                // lastId is updated directly only for the two states that need no confirmation.
                // "不存在" updates it only from the dialog's confirm branch.
                lastId = checkedId
            } else if(pl.text=="未营业") {
                findViewById<TextView>(R.id.textNum).text = "4"
                findViewById<LinearLayout>(R.id.part2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.part4).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.part5).visibility = View.GONE
                lastId = checkedId
            } else if(pl.text == "不存在") {
                //警告
                showConfirmDialog(checkedId)
            }
        }


        //上传任务
        findViewById<Button>(R.id.confirmBtn).setOnClickListener {
            //验证照片数量是否满足
            Observable.create(Observable.OnSubscribe<List<TaskData>> { subscriber ->
                try {
                    // Runs on an io thread. If the detail has not arrived yet, taskDt!! throws
                    // inside the try, and the error goes to onError, which only prints it, so the
                    // tap gives no visible feedback.
                    subscriber.onNext(TaskDataManager.getInstance().exportPicInfo(taskDt!!.pid!!))
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<List<TaskData>>() {

                    // Printing is the only handling here: no toast is shown and waitDialog is not
                    // involved.
                    override fun onError(e: Throwable?) {
                        e?.printStackTrace()

                    }

                    // Runs on the main thread with every stored photo row for the task. It counts
                    // rows per group and then applies the rule for the current stateStr.
                    override fun onNext(traceInfo: List<TaskData>?) {
                        var isCollected = false;
                        var pic2Count = 0
                        var pic3Count = 0
                        var pic5Count = 0
                        // Rows whose unitStr starts with any other digit fall through the when
                        // without being counted.
                        for (task in traceInfo!!) {
                            // Photos are grouped by the first character of unitStr, so every slot
                            // from 21 to 26 counts toward pic2Count, 31 to 33 toward
                            // pic3Count, and 51 to 53 toward pic5Count. For example, stored
                            // units 22 and 31 give pic2Count=1 and pic3Count=1, which passes
                            // "未营业".
                            val fType = task.unitStr!!.substring(0, 1)
                            when(fType) {
                                "2" -> pic2Count++
                                "3" -> pic3Count++
                                "5" -> pic5Count++
                            }

                        }
                        //如果满足照片，执行下一步上传任务和状态
                        if(stateStr=="") {
                            // isCollected stays false here because none of the three state blocks
                            // below matches an empty label.
                            toast("你还没有开始作业哦 =.= emo")
                        }
                        //营业中仅需拍摄门脸照
                        if(stateStr == "营业中" ) {
                            // "营业中" passes with at least one group-2 photo. Photos in groups 3 and
                            // 5 neither help nor block it.
                            if(pic2Count <1) {
                                toast("请拍摄至少1张门脸照片 =.=")
                            } else {
                                isCollected = true
                            }
                        }
                        //未营业需拍摄门脸图和细节图
                        if(stateStr == "未营业" ) {
                            // "未营业" needs both groups. For example, pic2Count=2 and pic3Count=0
                            // skips this branch and reaches the second inner test, which asks for
                            // a detail photo. Both counts at 0 give the combined message instead.
                            if(pic3Count >=1 && pic2Count >= 1) {
                                isCollected=true
                            }
                            else {
                                if(pic3Count >= 1 || pic2Count>=1){
                                    if(pic3Count >= 1 && pic2Count <1) {
                                        toast("请拍摄至少1张门脸图 =.=")
                                    }

                                    if(pic3Count <1 && pic2Count >=1){
                                        toast("请拍摄至少1张细节图 =.=")
                                    }
                                } else {
                                    toast("请拍摄至少1张门脸图、1张细节图 =.=")
                                }
                            }
                        }
                        //不存在,只拍摄环境图片
                        if(stateStr == "不存在") {
                            // "不存在" needs at least one group-5 photo. The group 2 and 3 counts are
                            // ignored.
                            if (pic5Count < 1) {
                                toast("请拍摄至少1张环境图片证明 任务对象不存在 =.=")
                            } else {
                                isCollected = true
                            }
                        }

                        // The confirmation dialog is built only after the check passes. Cancelling
                        // it leaves nothing uploaded and no state changed.
                        if(isCollected){
                            MessageDialog.Builder(context)
                                .setTitle("确认完成？")
                                .setMessage(getString(R.string.uploadMsg))
                                .setCancel("取消")
                                .setConfirm("确认上传并提交")
                                .setListener(object : MessageDialog.OnListener {
                                    override fun onConfirm(dialog: BaseDialog?) {
                                        // Starts the asynchronous upload before the dialog closes.
                                        // waitDialog, shown by uploadImage, then covers the
                                        // screen.
                                        uploadImage(taskDt!!.pid!!, taskDt!!.orderId!!)
                                        dialog!!.dismiss()
                                    }

                                    override fun onCancel(dialog: BaseDialog?) {
                                        dialog!!.dismiss()

                                    }
                                })
                                .show()
                        }
                    }

                    override fun onCompleted() {}

                })

        }

        //保存备注状态
        findViewById<Button>(R.id.saveBtn).setOnClickListener {

            //关联主键储存taskId
            val info = findViewById<EditText>(R.id.remarkEdit).text.toString()
            // Stores the current state label and remark text. showLastedData later reads a row's
            // comment1 as the state and comment2 as the remark. The numeric and remaining text
            // arguments are fixed empty or zero values.
            val taskData = TaskInfoData(dtTaskID!!, dtOrderID, "",0.0,0.0,0,0,stateStr,info,"",0,0)
            // The insert runs asynchronously, so the toast below appears before the row is
            // actually written.
            insertTaskInfoDB(taskData)
            toast("保存成功～")
        }

        //QA
        findViewById<LinearLayout>(R.id.QA).setOnClickListener {
            // Opens the in-app browser on the help page.
            BrowserActivity.start(context,"https://app-test.example/help")
        }


        //拍照事件
        findViewById<ShapeRelativeLayout>(R.id.addPic21).setOnClickListener {
            // Each slot passes pid, orderId and a two-digit unit code. The codes are the same
            // unitStr values that showPicPreview maps to the pic views. A tap before the detail
            // arrives is ignored by the null test.
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"21")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic22).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"22")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic23).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"23")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic24).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"24")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic25).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"25")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic26).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"26")
        }
        // Codes 31 to 33 form group 3, which only "未营业" counts and uploads.
        findViewById<ShapeRelativeLayout>(R.id.addPic31).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"31")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic32).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"32")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic33).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"33")
        }
        // Codes 51 to 53 form group 5, which only "不存在" counts and uploads.
        findViewById<ShapeRelativeLayout>(R.id.addPic51).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"51")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic52).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"52")
        }
        findViewById<ShapeRelativeLayout>(R.id.addPic53).setOnClickListener {
            if (taskDt != null) POICamera.start(this,taskDt!!.pid!!,taskDt!!.orderId!!,"53")
        }

        Log.i("Mao", "initView在这里执行结束")
    }


    override fun onResume() {
        // Reloads the previews each time the screen returns to the foreground, so photos taken on
        // another screen appear without restarting this one.
        super.onResume()
        //重新激活页面时刷新图片预览
        if (taskId != null) showPicPreview(taskId!!)
    }



    //做选择时候触发拍照
    private fun getByCamera(callback: (File) -> Unit) {
        // Opens CameraActivity and passes the chosen file to the callback. A camera error message
        // is shown as a toast and the callback is not called.
        CameraActivity.start(this, object : CameraActivity.OnCameraListener {

            override fun onSelected(file: File) {
                callback(file)
            }

            override fun onError(details: String) {
                toast(details)
            }
        })

    }

    //显示警告信息
    private fun showConfirmDialog(intId:Int) {
        // Opens after the "不存在" toggle is already checked. Confirm makes that choice final; cancel
        // tries to go back to the last accepted state.
        MessageDialog.Builder(this)
            .setTitle("请仔细确认")
            .setMessage(getString(R.string.not_exist))
            .setCancel("我再找找")
            .setConfirm("确实不存在")
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    // Confirm re-checks the toggle, shows only part4 and part5, and sets textNum
                    // to 3. lastId is set so a later cancel can restore this choice.
                    findViewById<SingleSelectToggleGroup>(R.id.stateChoose).check(intId)
                    findViewById<TextView>(R.id.textNum).text = "3"
                    findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.part4).visibility= View.VISIBLE
                    findViewById<LinearLayout>(R.id.part5).visibility = View.VISIBLE
                    lastId = intId
                    dialog!!.dismiss()
                }

                override fun onCancel(dialog: BaseDialog?) {
                    // Restores the previous accepted toggle. When nothing was accepted before
                    // (lastId 0), the "不存在" toggle stays checked.
                    if(lastId!=0) findViewById<SingleSelectToggleGroup>(R.id.stateChoose).check(lastId)
                    dialog!!.dismiss()

                }
            })
            .show()

    }


    /**
     * A three-stage pipeline. First an io pass selects the unsent rows allowed by stateStr. Then
     * each selected row is uploaded in sequence with a blocking request and its uploaded flag is
     * persisted. Only after the whole stream completes is the track JSON written, uploaded and the
     * commit requested.
     */
    fun uploadImage(taskId: String, orderId: String) {
        waitDialog.show()
        // The emitted 1 is only a trigger. It moves the database query and the filtering onto the
        // io scheduler.
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { t ->
                //找出这个任务里未上传的图片
                val taskInfo =
                    TaskDataManager.getInstance().database.dao.getUnitLastedTaskInfoHaveNotUploaded(
                        taskId
                    )
                // Worked example: unsent rows 21, 31 and 51 with "未营业" keep 21 and 31, while 51
                // stays unsent. With "不存在" only 51 is kept. Group 4 is never uploaded.
                val ts = mutableListOf<TaskData>()
                //筛选出状态下需要上传的照片
                if(stateStr=="营业中") {
                    taskInfo.forEach() {
                        val fType = it.unitStr!!.substring(0,1)
                        // toInt throws on a non-digit first character, which ends the whole chain
                        // in onError before any upload.
                        if(fType.toInt() <=2)
                            ts.add(it)
                    }
                }
                else if(stateStr == "未营业") {
                    taskInfo.forEach() {
                        val fType = it.unitStr!!.substring(0,1)
                        if(fType.toInt() <= 3)
                            ts.add(it)
                    }
                }
                else if(stateStr == "不存在") {
                    taskInfo.forEach() {
                        val fType = it.unitStr!!.substring(0,1)
                        //4是无用的
                        if(fType.toInt() > 4)
                            ts.add(it)
                    }
                }
                // With an empty stateStr no filter runs and ts is empty. flatMap then emits
                // nothing, so onCompleted runs at once and exports the JSON with type -1.
                Log.i("Mao", "ts" + ts.size)
                return@map ts

            }
            .flatMap { t ->
                Observable.from(t) //摊开集合 用于逐张上传
            }
            .map {
                Log.i("Mao", "it-" + it.imagePath)
                // execute blocks the io thread until the response arrives, so photos are sent
                // strictly one after another in list order.
                val data: HttpData<String> = EasyHttp.post(this)
                    .api(UpdateImagesApi().apply {
                        // The file name sent is the part of imageName before its first dot, for
                        // example "a.b.jpg" becomes "a". Group id "0" and type "jpg" are fixed.
                        setImage(File(it.imagePath));setTaskID(taskId);setOrderID(
                            orderId
                        );setGroupID("0");setFileName(
                            it.imageName!!.split(".")[0]
                        );setFileType("jpg")
                    })
                    .execute(object : ResponseClass<HttpData<String>>() {})
                // Pairs the local row with its response, so onNext can flag exactly that row.
                TaskListAdapter.TaskResult(it, data)
            }
            .subscribe(object : Subscriber<TaskListAdapter.TaskResult>() {
                // Any exception from the query, an upload, or onNext ends the chain here. Rows
                // already flagged stay flagged, and the task is not committed.
                override fun onError(e: Throwable?) {
                    Log.d("Mao", "upload image error " + e)
                    e?.printStackTrace()
                    waitDialog.dismiss()
                    toast("图片上传失败" + e)
                }

                // Reached only when every selected photo uploaded successfully, or when none was
                // selected. Only then does the second chain write and send the track file.
                override fun onCompleted() {
                    Log.i("Mao", "onCompleted")
                    //生成并上传轨迹json
                    Observable.just(2)
                        .subscribeOn(Schedulers.io())
                        .map {
                            // The JSON is written under the external cache directory in a folder
                            // named taskId/orderId. The same folder is handed to onNext to locate
                            // "trackInfo.json".
                            var savePath =
                                "${Constants.application!!.externalCacheDir?.absolutePath}/${taskId}/${orderId}"
                            //状态代号转为int类型
                            var type = -1
                            // Maps the state label to the export's type code: 0, 1 or 2, and -1
                            // for any other text, including an empty one.
                            if(stateStr=="营业中") type=0
                            else if(stateStr == "未营业") type = 1
                            else if(stateStr == "不存在") type = 2
                            else type=-1
                            // The remark comes from the edit text at this moment, not from the
                            // saved row, so unsaved edits are included.
                            TaskDataManager.getInstance().exportPoiJson(taskId,orderId,savePath,"trackInfo.json",findViewById<EditText>(R.id.remarkEdit).text.toString(),type)
                            return@map savePath
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Subscriber<String>() {
                            override fun onCompleted() {

                            }
                            override fun onError(e: Throwable?) {
                                Log.d("MJNTEST", "生成文件失败 " + e)
                                // Reports the failed export to Bugly with both ids, then clears
                                // the loading dialog so the user can retry.
                                BuglyLog.e("TaskListAdapter", "生成json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId)
                                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter   生成json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + " "))

                                waitDialog.dismiss()
                                toast("轨迹文件上传失败")


                            }
                            // Runs on the main thread with the folder path and uploads the JSON
                            // file, with name "trackInfo" and type "txt", through the same upload
                            // api as the photos.
                            override fun onNext(txtPath: String?) {
                                EasyHttp.post(this@POIRecordActivity)
                                    .api(UpdateImagesApi().apply {
                                        setImage(File(txtPath, "trackInfo.json"));setTaskID(taskId);setOrderID(
                                        orderId
                                    );setGroupID("0");setFileName(
                                        "trackInfo.json".split(
                                            "."
                                        )[0]
                                    );setFileType("txt")
                                    })
                                    .request(object :
                                        OnUpdateListener<UpdateImagesApi.resInfo> {
                                        override fun onSucceed(result: UpdateImagesApi.resInfo?) {
                                            // An authorisation failure code sends the user to
                                            // login and closes the other activities instead of
                                            // committing.
                                            if (result?.code == 401 || result?.code == 403) {
                                                ToastUtils.show("登录失效，请重新登录")
                                                LoginActivity.start(context)
                                                ActivityManager.getInstance()
                                                    .finishAllActivities(LoginActivity::class.java)
                                                return
                                            }
                                            //如果不为空，则发请求告知
                                            if (result?.data == null) return onFail(null)
                                            // Keeps the returned URL up to its last slash and
                                            // appends "/trackInfo.txt". For example
                                            // "x/y/trackInfo.json" becomes "x/y/trackInfo.txt".
                                            // That derived address is what the commit body sends
                                            // as trackUrl.
                                            var preUrl = result?.data?.substring(
                                                0,
                                                result?.data!!.lastIndexOf("/")
                                            )
                                            var urlStr = "$preUrl/trackInfo.txt"
                                            //拼接上传
                                            var data = JSONObject();
                                            // The commit body carries the logged-in user's id, the
                                            // task pid, the order id and the track URL, serialised
                                            // once to a JSON string.
                                            data.put("openId",LoginUserInfo.userInfo?.id.toString())
                                            data.put("pid",taskId)
                                            data.put("orderId",orderId)
                                            data.put("trackUrl",urlStr)
                                            var json_str = data.toString()
                                            // This toast reports the file uploads only; the commit
                                            // request that follows can still fail.
                                            toast("全部上传完成")
                                            //提交任务及轨迹地址
                                            requestCommitPoiTask(json_str)
                                        }

                                        // Reports the failed track upload with both ids and clears
                                        // the dialog. The photos stay flagged as uploaded.
                                        override fun onFail(e: Exception?) {
                                            ToastUtils.show("轨迹文件上传失败！")
                                            //bugly上传
                                            CrashReport.postCatchedException(
                                                Throwable(
                                                    "CustomCrash TaskListAdapter 上传json文件失败 " + e +",taskid = " + taskId + ", orderid = " + orderId
                                                )
                                            )
                                            waitDialog.dismiss()
                                        }

                                        // Progress is not shown; waitDialog stays up until a
                                        // result arrives.
                                        override fun onProgress(progress: Int) {}
                                    })
                            }
                        })
                }

                // uploadSingleImage counts every result, including failed ones. Only rows whose
                // response reports success are flagged as uploaded; a failed one ends the chain in
                // onError, so the task is not committed without it.
                override fun onNext(uploadResult: TaskListAdapter.TaskResult?) {
                    uploadSingleImage()
                    if (uploadResult == null) return
                    if (uploadResult.result.isRequestSucceed) {
                        uploadResult.task.setUploaded(true)
                        // Persists the uploaded flag on the local row through the dao, from the
                        // same io thread as the upload.
                        TaskDataManager.getInstance()
                            .dao
                            .update(uploadResult.task)
                    } else throw IllegalStateException("code ${uploadResult.result.code}")
                }
            })
    }

    /**
     * Posts the prepared JSON body. Every branch dismisses waitDialog except the auth-failure
     * redirect, and only full success disables the button and closes the screen.
     */
    fun requestCommitPoiTask(json : String) {
        EasyHttp.post(this)
            .api(PoiTaskCommitRequestApi())
            .body(JsonBody(json))
            .request(object : OnHttpListener<PoiTaskCommitRequestApi.TaskRes> {
                override fun onSucceed(result: PoiTaskCommitRequestApi.TaskRes?) {
                    // Codes 401 and 403 are checked before the null test; the safe call makes both
                    // tests false for a null result.
                    if (result?.code == 401 || result?.code == 403) {
                        ToastUtils.show("登录失效，请重新登录")
                        LoginActivity.start(context)
                        ActivityManager.getInstance()
                            .finishAllActivities(LoginActivity::class.java)
                        waitDialog.dismiss()

                        return
                    }
                    // A null result, or success false below, is shown to the user and reported to
                    // Bugly. The screen stays open so the user can submit again.
                    if (result == null) {
                        ToastUtils.show("提交返回空")
                        //bugly上传
                        CrashReport.postCatchedException(
                            Throwable(
                                "CustomCrash TaskListAdapter  requestCommitTask  返回空"
                            )
                        )
                        waitDialog.dismiss()

                        return
                    }
                    if (result?.success == false) {
                        ToastUtils.show("提交success=false " + result.desc)
                        //bugly上传
                        CrashReport.postCatchedException(
                            Throwable(
                                "CustomCrash TaskListAdapter   requestCommitTask   " + result.desc
                            )
                        )
                        waitDialog.dismiss()

                        return
                    }
                    // Marks the button as submitted and disables it before finish(), so it cannot
                    // be tapped again while the activity closes.
                    findViewById<Button>(R.id.confirmBtn).text="已提交"
                    findViewById<Button>(R.id.confirmBtn).setEnabled(false)
                    waitDialog.dismiss()
                    ToastUtils.show("提交成功")
                    finish()
                }

                // Network or parse failures end here: the error is reported, the dialog closes,
                // and the user is asked to resubmit.
                override fun onFail(e: Exception?) {
                    //bugly上传
                    CrashReport.postCatchedException(
                        Throwable(
                            "CustomCrash TaskListAdapter  requestCommitTask  请求失败" + e
                        )
                    )
                    waitDialog.dismiss()
                    ToastUtils.show("提交失败，请重新提交")
                }
            })

    }



    fun uploadSingleImage() {
        // Counts every call. The rest acts only when context is a HomeActivity that is not
        // finishing, and then posts an empty Runnable to its UI thread.
        imageCount++
        val context = context

        if (context is HomeActivity) {
            if (context.isFinishing()) {
                return
            }
            context.runOnUiThread(Runnable {
            })
        }

    }

    /**
     * Sends an asynchronous GET for the pid. Each guard in onSucceed logs or toasts and returns,
     * leaving taskDt and the dt ids unchanged. Only a response with non-null data fills the title,
     * the shared fields and the history image.
     */
    private fun requestPoiTaskDetail(pid: String) : PoiTaskDetailRequestApi.TaskDetailInfo? {
        var td: PoiTaskDetailRequestApi.TaskDetailInfo? = null
        EasyHttp.get(this)
            .api(PoiTaskDetailRequestApi(pid))
            .request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail> {
                override fun onSucceed(res: PoiTaskDetailRequestApi.TaskDetail?) {
                    if (res == null) {
                        BuglyLog.e("requestTaskDetail", "返回空")
                        return
                    }
                    // On an auth failure this request only toasts; it does not redirect to login
                    // as the upload and commit paths do.
                    if (res.code == 401 || res.code == 403) {
                        toast("登录失效，请重新登录")
                        return
                    }
                    if (res.success == false) {
                        BuglyLog.e("requestTaskDetail", res.desc)
                        return
                    }
                    if (res.data == null) {
                        BuglyLog.e("requestTaskDetail", res.errTrace)
                        return
                    }
                    td = res.data
                    findViewById<TextView>(R.id.taskTitle).text = td?.packageName
                    //更新页面数据关联

                    taskDt = td
                    //关联主键，储存使用
                    dtTaskID = td?.pid
                    // dtOrderID can end up null here; the save button passes it on unchanged.
                    dtOrderID = td?.orderId
                    //图片数据获取判断，如果有进行查看
                    if(td?.picUrl != null && td?.picUrl!!.startsWith("http")) {
                        // Clears any previous image before Glide loads the new one into the same
                        // view.
                        findViewById<ImageView>(R.id.poiHisPic).setImageURI(null)
                        Glide.with(this@POIRecordActivity).load(td?.picUrl).into(findViewById<ImageView>(R.id.poiHisPic))
                        findViewById<ImageView>(R.id.poiHisPic).visibility = View.VISIBLE
                    }
                }

                override fun onFail(e: Exception?) {
                    // Failures are only logged. taskDt stays null, so camera taps are ignored and
                    // confirm taps fail quietly.
                    BuglyLog.e("requestTaskDetail", "请求失败" + e)
                    Log.i("Mao","fa")

                }
            })
        return td
    }

    /**
     * Fire-and-forget insert on the io scheduler. No result or error is sent back to the UI.
     */
    fun insertTaskInfoDB(taskInfoData : TaskInfoData) {
        //异步存储 关联orderID可为空
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                TaskDataManager.getInstance().database.dao.insert(taskInfoData);
            }
    }

    //获得最新数据
    //T，若存在显示备注和状态
    //F，不存在无操作
    fun showLastedData() {
        // Loads the stored TaskInfoData row for taskId on io and applies it on the main thread. A
        // null taskId skips the query and delivers null to onNext.
        Observable.create(Observable.OnSubscribe<TaskInfoData?> { subscriber ->
            try {
                val traceInfo =
                    taskId?.let {
                        TaskDataManager.getInstance().database.dao.getTaskInfoData(
                            it
                        )
                    }
                subscriber.onNext(traceInfo)
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<TaskInfoData?>() {

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()

                }

                // With a null row, setText(null) empties the remark and the when falls to its else
                // branch, so no toggle is checked.
                override fun onNext(traceInfo: TaskInfoData?) {
                    //备注数据
                    findViewById<EditText>(R.id.remarkEdit).setText(traceInfo?.comment2)
                    //按保存的状态选中对应按钮
                    when(traceInfo?.comment1) {
                        "营业中" -> {
                            findViewById<LabelToggle>(R.id.stateOpen).setChecked(true)
                        }
                        "未营业" -> {
                            findViewById<LabelToggle>(R.id.stateClosed).setChecked(true)
                        }
                        "不存在" -> {
                            findViewById<LabelToggle>(R.id.stateNothing).setChecked(true)
                        }
                        else -> {
                            //什么都没存过
                            Log.i("Mao","初始化按钮有问题。")
                        }
                    }
                }

                override fun onCompleted() {}

            })
    }

    //根据taskId搜索照片并展示
    fun showPicPreview(taskID: String) {
        // Reads every stored row for taskID on io, then decodes each image file on the main thread
        // into the view for its unitStr.
        Observable.create(Observable.OnSubscribe<List<TaskData>> { subscriber ->
            try {
                subscriber.onNext(TaskDataManager.getInstance().exportPicInfo(taskID))
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<List<TaskData>>() {

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()

                }

                override fun onNext(traceInfo: List<TaskData>?) {
                    // The dialog is shown and dismissed within the same main-thread pass, around
                    // the bitmap decoding.
                    waitDialog.show()
                    // Codes without a matching view are ignored. If two rows share a code, the
                    // later one replaces the earlier bitmap. Views are only ever made visible
                    // here, never hidden again.
                    for(task in traceInfo!!) {
                        when(task.unitStr) {
                            "21" -> {
                                findViewById<ImageView>(R.id.pic21).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic21)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "22" -> {
                                findViewById<ImageView>(R.id.pic22).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic22)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "23" -> {
                                findViewById<ImageView>(R.id.pic23).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic23)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "24" -> {
                                findViewById<ImageView>(R.id.pic24).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic24)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "25" -> {
                                findViewById<ImageView>(R.id.pic25).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic25)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "26" -> {
                                findViewById<ImageView>(R.id.pic26).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic26)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "31" -> {
                                findViewById<ImageView>(R.id.pic31).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic31)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "32" -> {
                                findViewById<ImageView>(R.id.pic32).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic32)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "33" -> {
                                findViewById<ImageView>(R.id.pic33).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic33)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "51" -> {
                                findViewById<ImageView>(R.id.pic51).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic51)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "52" -> {
                                findViewById<ImageView>(R.id.pic52).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic52)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                            "53" -> {
                                findViewById<ImageView>(R.id.pic53).setVisibility(View.VISIBLE)
                                findViewById<ImageView>(R.id.pic53)
                                    .setImageBitmap(ImageUtils.getBitmap(File(task.imagePath!!)))
                            }
                        }
                    }
                    waitDialog.dismiss()
                }

                override fun onCompleted() {}

            })
    }

    //布局Id
    override fun getLayoutId(): Int {
        // Layout that supplies every view id looked up in this class.
        return R.layout.poi_record_activity
    }
}
