/*
 * Runs the building-and-company photo collection screen for one task and its submission. onCreate
 * requests the task detail, and the success callback fills taskDt, dtTaskID and dtOrderID; the add
 * buttons and the submit path read these. onResume rebuilds the company and building photo grids
 * from the local TaskDataManager database and recomputes the highest company number. Submitting
 * runs in a fixed order: a task-hall request, a local check on whether the task can be submitted,
 * a confirm dialog, an upload of every image not yet uploaded, export and upload of
 * trackInfo.json, and finally the commit request. After a successful commit the local rows are
 * cleared and the screen finishes.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.datasource.CommonData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskInfoData
import com.eltaza.crowdsourcing.http.api.PoiTaskCommitRequestApi
import com.eltaza.crowdsourcing.http.api.PoiTaskDetailRequestApi
import com.eltaza.crowdsourcing.http.api.TaskHallRequestApi
import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.other.RecyclerAdapterCP
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.listener.OnUpdateListener
import com.hjq.http.model.ResponseClass
import com.hjq.toast.ToastUtils
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Most work runs on the RxJava io scheduler; results come back to the main thread only where
 * observeOn(AndroidSchedulers.mainThread()) is used or runOnUiThread is called.
 */
class BuildingRecordActivity : AppActivity() {

    /**
     * Container that add_pic_holder appends placeholder buttons to; when it is null,
     * add_pic_holder still increments curren_row_pic_num.
     */
    var add_layout: LinearLayout? = null

    /**
     * Task detail from the detail request; submission dereferences its pid and orderId with !!, so
     * they must be present by the time the confirm button is used.
     */
    var taskDt : PoiTaskDetailRequestApi.TaskDetailInfo? = null

    /**
     * Highest company number stored for this task, reloaded on every onResume; the add-company
     * button increments it before building the next company key.
     */
    var cm_Id_max: Int = 0 //公司最大编号
    /**
     * Read from the "intent_task_id" extra that start() puts; every !! use throws if the activity
     * was launched without it.
     */
    val taskId: String? by lazy { intent.getStringExtra("intent_task_id") } //任务id
    /**
     * Both are filled from the detail response; dtOrderID is the middle part of the
     * "taskId-orderId-number" keys passed to CompanyRecordActivity and is "" until the detail
     * arrives.
     */
    var dtTaskID: String? = "" //任务详情 id
    var dtOrderID: String? = "" //任务详情 orderId
    /**
     * Incremented once for each upload result through uploadSingleImage.
     */
    var imageCount: Int = 0

    val max_pic_num_per_row = 3 //每一行最多 3 张图片
    /**
     * Starts full (3) and only add_pic_holder increments it.
     */
    var curren_row_pic_num: Int= max_pic_num_per_row //当前行图片数量
    /**
     * Shared loading dialog: shown by uploadImage and the grid callbacks, and dismissed on each
     * end path of the upload and commit chain.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            .setMessage(getString(R.string.common_loading)).create()
    }


    override fun getLayoutId(): Int {
        return R.layout.building_index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Issued before super.onCreate; the title and the detail fields are filled later from the
        // request callback.
        taskDt = requestPoiTaskDetail(taskId!!)
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        // Each tap uses the next company number, e.g. taskId "T1", dtOrderID "O9" and cm_Id_max 2
        // give the key "T1-O9-3".
        findViewById<ImageButton>(R.id.add_company).setOnClickListener { it ->
            cm_Id_max++
            Log.i("","taskid--${taskId}.toString()")
            CompanyRecordActivity.start(it.context, "${this.taskId}-${this.dtOrderID}-${cm_Id_max}")
        }


        // The building entry uses the same key shape with 0 as the company number, e.g. "T1-O9-0".
        findViewById<ImageButton>(R.id.add_building).setOnClickListener { it ->
            Log.i("","${this.taskId}-${this.dtOrderID}-0")
            CompanyRecordActivity.start(it.context, "${this.taskId}-${this.dtOrderID}-0")
        }




        // Submission first posts a task-hall query; only a non-null response whose code is not 401
        // or 403 moves on to the local submit check.
        findViewById<Button>(R.id.confirmBtn).setOnClickListener {

            // Request body with a fixed bounding box (x from 112.0 to 113.0, y from 30.0 to 31.0)
            // and a task type list holding only 1.
            val json = JSONObject()
            val openID = LoginUserInfo.userInfo?.id
            json.put("openId", openID )
            json.put("bottomRightLocX", 113.0 )
            json.put("bottomRightLocY", 30.0 )
            json.put("topLeftLocX", 112.0 )
            json.put("topLeftLocY", 31.0 )
            json.put("", 112.5 )
            json.put("", 30.5 )
            val taskTypeListJsonArray = JSONArray()
                    taskTypeListJsonArray.put(1)
                    json.put("taskTypeList", taskTypeListJsonArray)

            // request() delivers the result through the callbacks; the nested chain below starts
            // from onSucceed.
            EasyHttp.post(this).api(TaskHallRequestApi())
                    .body(JsonBody(json))
                    .request(object : OnHttpListener<TaskHallRequestApi.TaskHall?> {
                override fun onSucceed(result:  TaskHallRequestApi.TaskHall?) {
                    // A null response ends the submit attempt without any message.
                    if (result == null) return


                    // An expired-login code (401 or 403) is ignored here, so nothing further
                    // happens on that path.
                    if (result.code == 401 || result.code == 403) {
                        //登录失效时不做处理
                    } else {



        // calWhetherCanSubmit reads the local database, so it runs on the io scheduler and its
        // Boolean comes back on the main thread for the dialog or the toast.
        Observable.create(Observable.OnSubscribe<Boolean> { subscriber ->
            try {
                //判断是否可以提交
                subscriber.onNext(

                    TaskDataManager.getInstance().calWhetherCanSubmit(taskDt!!.pid!!)
                )
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
            //在io线程完成
            .subscribeOn(Schedulers.io())
            //在主线程完成
            .observeOn(AndroidSchedulers.mainThread())
            //订阅事件，也就是执行操作与返回结果
            .subscribe(object : Subscriber<Boolean>() {
                override fun onCompleted() {

                }

                // true shows the confirm dialog; false toasts that both building and company
                // photos must be collected first.
                override fun onNext(uploadFlag: Boolean) {
                    //是否可以提交标志
                    if(uploadFlag){
                        MessageDialog.Builder(context)
                            // 标题可以不用填写
                            .setTitle("")
                            // 内容必须要填写
                            .setMessage(this@BuildingRecordActivity.getString(R.string.uploadMsg))
                            // 取消文本
                            .setCancel("")
                            // 确定文本
                            .setConfirm("确认上传并提交")
                            .setListener(object : MessageDialog.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // Uploads are keyed by taskDt's pid and orderId, not by the
                                    // intent task id.
                                    uploadImage(taskDt!!.pid!!, taskDt!!.orderId!!)


                                    dialog!!.dismiss()
                                }

                                override fun onCancel(dialog: BaseDialog?) {
                                    dialog!!.dismiss()
                                }
                            }).show()

                    }else{
                        Toast.makeText(this@BuildingRecordActivity,"请确认楼栋和公司照片均已采集。", Toast.LENGTH_SHORT).show()
                    }



                }
                // Any exception from the submit check is only printed, so the user gets no dialog
                // and no toast.
                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }
            })


                        
                    }
                }
                // Only a failure of the task-hall request shows the upload-failed toast.
                override fun onFail(e: Exception?) {
                    Toast.makeText(
                        application, "上传失败，请重试", Toast.LENGTH_SHORT
                    ).show()

                }
            })


        }

        findViewById<LinearLayout>(R.id.QA).setOnClickListener {
            BrowserActivity.start(context, "https://app-test.example/help")
        }


    }

    override fun initData() {
    }

    /**
     * Runs on every return to the screen, so company and building entries saved in
     * CompanyRecordActivity show up in both grids.
     */
    override fun onResume() {
        super.onResume()
        showPicPreview_CP(taskId!!)
        showPicPreview_BD(taskId!!)



        // Reloads the stored highest company number off the main thread; the next add-company tap
        // continues from that value.
        Observable.just(1).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                cm_Id_max = TaskDataManager.getInstance().exportBuildingMaxCpID(taskId!!)
            }

    }



    /**
     * Sends the user to the login screen and closes every other activity except LoginActivity.
     */
    private fun reLogin() {
        toast("")
        LoginActivity.start(this)
        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)

    }
    /**
     * 删除文件，可以是单个文件或文件夹
     *
     * @param delFile：要删除的文件夹或文件名
     * @return 删除成功返回 true，否则返回 false
     */
    private fun deleteFiles(delFile: String): Boolean {
        // Dispatches on the path type: a missing path toasts and returns false, a plain file goes
        // to deleteSingleFile, and anything else is handled as a directory.
        val file = File(delFile)
        //如果文件不存在，删除失败
        if (!file.exists()) {
            toast("删除文件失败:$delFile")

            return false
        } else {
            //判断单个文件还是文件夹
            return if (file.isFile) {
                deleteSingleFile(delFile)
            } else {
                deleteDirectory(delFile)
            }
        }
    }


    /** 删除单个文件
     *
     * @param filePath ：要删除的文件的文件名
     * @return 单个文件删除成功返回 true，否则返回 false
     */
    private fun deleteSingleFile(filePath: String): Boolean {
        // Returns true only when the path exists, is a regular file and File.delete() succeeds;
        // every other case toasts and returns false.
        val file = File(filePath)
        //如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        return if (file.exists() && file.isFile) {
            if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件$filePath")
                true
            } else {
                toast("删除单个文件$filePath")

                false
            }
        } else {
            toast("删除单个文件失败：$filePath")
            false
        }
    }


    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param filePath 要删除的目录的文件路径
     * @return 目录删除成功返回 true，否则返回 false
     */
    private fun deleteDirectory(filePath: String): Boolean {
        //如果路径不以分隔符结尾，自己补一个分隔符
        //File.separator 与系统有关的默认名称分隔符
        //在 UNIX 系统上，此字段的值为 '/'；在 Microsoft Windows 系统上，它为 '\'。
        var filePath = filePath
        // Appends a trailing separator, e.g. "/a/b" becomes "/a/b/", before the directory checks.
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator
        }
        val dirFile = File(filePath)
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory) {

            toast("" + filePath + "")

            return false
        }
        //删除文件夹下的所有文件(包括子目录)
        val files = dirFile.listFiles()
        // Walks the children depth-first, so subdirectories are emptied before removal; the first
        // failure stops the loop and leaves the remaining entries in place.
        var flag = true
        // File.listFiles() returns null when the directory cannot be read, and the !! then throws.
        for (i in files!!.indices) {
            //删除子文件
            if (files[i].isFile) {
                flag = deleteSingleFile(files[i].absolutePath)
                if (!flag) break
            } //删除子目录
            else if (files[i].isDirectory) {
                flag = deleteDirectory(files[i].absolutePath)
                if (!flag) break
            }
        }
        // The directory itself is removed only after all of its children were deleted.
        if (!flag) {
            toast("")

            return false
        }
        //删除当前目录
        return if (dirFile.delete()) {
            Log.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录$filePath")

            toast("" + filePath + "")

            true
        } else {
            toast("" + filePath + "")
            false
        }
    }

    /**
     * 上传未上传的图片和轨迹文件，然后提交任务
     */

    fun uploadImage(taskId: String, taskOrderId: String) {
        // The dialog stays up through the whole chain and is dismissed on each error path or after
        // the commit.
        waitDialog.show()
        // The query and every upload run on io, because execute() below is a blocking call; the
        // uploads happen one after another in list order.
        Observable.just(1).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io()).map {
                val taskInfoDao = TaskDataManager.getInstance().database.dao
                // Only pictures this dao reports as new and not yet uploaded are sent, so a retry
                // skips images already marked uploaded.
                val taskDataList = taskInfoDao.getAllNewStatePicInfoHaveNotUploaded(taskId)

                Log.i("", "${taskDataList.size}")
                taskDataList.toMutableList()
            }.flatMap {

                // Splits the list into one emission per picture; for an empty list the chain goes
                // straight to onCompleted and the track file step.
                Observable.from(it)
            }.map {
                Log.i("", "${it.imagePath}")
                // The group id is always "0" and the name is cut at the first dot, e.g. "a.b.jpg"
                // gives "a", with the type set to "jpg".
                val json = EasyHttp.post(this)
                    .api(
                        UpdateImagesApi(

                        ).apply {
                            setImage(File(it.imagePath))
                            setTaskID(taskId)
                            setOrderID(taskOrderId)
                            setGroupID("0")
                            //不带后缀的文件名

                            setFileName(it.imageName.split(".")[0])
                            //文件类型
                            setFileType("jpg")
                        })
                    .execute(object :
                        ResponseClass<HttpData<String>>() {
                    })

                // Pairs the stored picture row with its server response so onNext can update that
                // row.
                TaskListAdapter.TaskResult(it, json)
            }.subscribe(object : Subscriber<TaskListAdapter.TaskResult>() {
                // onNext runs on io because of observeOn(Schedulers.io()); uploadSingleImage is
                // called before the null check, so even a null result is counted.
                override fun onNext(uploadResult: TaskListAdapter.TaskResult?) {
                    uploadSingleImage()
                    if (uploadResult == null) return
                    // On success the row is marked uploaded and saved. On failure the thrown
                    // exception ends the stream through onError, so later pictures are not sent
                    // and the track file step never starts.
                    if (uploadResult.result.isRequestSucceed()) {
                        uploadResult.task.setUploaded(true)
                        TaskDataManager.getInstance().getDao().update(uploadResult.task)
                    } else throw IllegalStateException("code ${uploadResult.result.code}")
                }

                // Reached on a query, upload or flag failure; dismisses the dialog and toasts the
                // error, with no retry.
                override fun onError(e: Throwable?) {
                    Log.d("", "upload image error $e")
                    e?.printStackTrace()
                    waitDialog.dismiss()
                    toast("图片上传失败$e")

                }

                // Reached only after every picture uploaded successfully, so the track file and
                // commit always follow a complete image upload.
                override fun onCompleted() {
                    Log.i("", "onCompleted")
                    Observable.just(2).subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map {

                                // The track file lands at <external cache
                                // dir>/<taskId>/<orderId>/trackInfo.json; the path is passed on so
                                // onNext can find the file.
                                val path: String =
                                    "${Constants.application!!.externalCacheDir?.absolutePath}/$taskId/$taskOrderId"

                                // An export failure, including a null Constants.application, ends
                                // up in onError below.
                                TaskDataManager.getInstance()
                                .exportBuildingJson(taskId, taskOrderId, path, "trackInfo.json")
                            path
                        }.subscribe(object : Subscriber<String>() {

                            // Uploads the exported file with name "trackInfo", type "txt" and
                            // group "0", using the same task and order ids as the images.
                            override fun onNext(txtPath: String?) {
                                EasyHttp.post(this@BuildingRecordActivity)
                                    .api(
                                        UpdateImagesApi(

                                        ).apply {
                                            setImage(File(txtPath, "trackInfo.json"))
                                            setTaskID(taskId)
                                            setOrderID(taskOrderId)
                                            setGroupID("0")

                                            //不带后缀的文件名
                                            setFileName("trackInfo.json".split(".") [0])
                                            //文件类型

                                            setFileType("txt")
                                        }

                                    )
                                    .request(object :OnUpdateListener<UpdateImagesApi.resInfo?>{
                                        override fun onSucceed(data: UpdateImagesApi.resInfo?) {

                                            // An expired-login code sends the user to the login
                                            // screen and returns, which leaves the wait dialog
                                            // undismissed.
                                            if (data?.code == 401 || data?.code == 403) {
                                                ToastUtils.show("")
                                                LoginActivity.start(        context)
                                                ActivityManager.getInstance()
                                                    .finishAllActivities(LoginActivity::class.java)
                                                return
                                            }
                                            // A response without a data path counts as a failure
                                            // and goes through onFail, which reports it and
                                            // dismisses the dialog.
                                            if (data?.data == null) return onFail(null)

                                            // The commit's track URL keeps the returned directory
                                            // and swaps the file name, e.g. "x/y/trackInfo.json"
                                            // gives "x/y/trackInfo.txt".
                                            val urlPathonSRS =
                                                data?.data?.let {
                                                    it.substring(0, it.lastIndexOf("/"))
                                                } + "/trackInfo.txt"

                                            val json = JSONObject()
                                            val openID = LoginUserInfo.userInfo?.id
                                            // openId is sent as a string built from the user id,
                                            // so a null id becomes the text "null".
                                            json.put("openId", "$openID")
                                            json.put("pid", taskId)
                                            json.put("orderId", taskOrderId)
                                            json.put("trackUrl", urlPathonSRS)

                                            toast("全部上传完成")
                                            // The commit is the last step of the chain;
                                            // requestCommitPoiTask dismisses the dialog on each of
                                            // its end paths.
                                            requestCommitPoiTask(json.toString())
                                        }

                                        // Track upload failures are reported to the crash service
                                        // with the task and order ids.
                                        override fun onFail(e: Exception?) {
                                            ToastUtils.show("轨迹文件上传失败！")
                                            CrashReport.postCatchedException(
                                                Throwable(
                                                    "CustomCrash TaskListAdapter 上传json文件失败 $e,taskid = " + taskId + ", orderid = " + taskOrderId
                                                )
                                            )
                                            waitDialog.dismiss()

                                        }

                                        override fun onProgress(progress: Int) {
                                        }

                                    })

                            }

                            override fun onCompleted() {
                            }

                            // Covers a failed export of the track file; it logs, reports,
                            // dismisses the dialog and toasts.
                            override fun onError(e: Throwable?) {
                                Log.d("MJNTEST", "生成文件失败 $e")
                                BuglyLog.e("TaskListAdapter", "生成json文件失败 $e   ,taskid = " + taskId + ", orderid = " + taskOrderId)
                                CrashReport.postCatchedException(
                                    Throwable(
                                        "CustomCrash TaskListAdapter   生成json文件失败 $e   ,taskid = " + taskId + ", orderid = " + taskOrderId + " "
                                    )
                                )

                                waitDialog.dismiss()
                                toast("轨迹文件上传失败")

                            }
                        })
                }
            })
    }

    /**
     * Posts the final commit. A 401 or 403 code is checked first; a null response gives a null
     * code, so it passes that check and is handled by the null branch.
     */
    fun requestCommitPoiTask(json: String) {
        EasyHttp.post(this)
            .api(PoiTaskCommitRequestApi())
            .body(
                JsonBody(
                    json
                )
            )
            .request(object :     OnHttpListener<PoiTaskCommitRequestApi.TaskRes?> {
                override fun onSucceed(poiCommitTask: PoiTaskCommitRequestApi.TaskRes?) {
                    if (poiCommitTask?.code == 401 || poiCommitTask?.code == 403) {
                        ToastUtils.show("")
                        LoginActivity.start(    context)
                        ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                        waitDialog.dismiss()
                        return
                    }
                    if (poiCommitTask == null) {
                        ToastUtils.show("")
                        CrashReport.postCatchedException(
                            Throwable(
                                "CustomCrash TaskListAdapter  requestCommitTask  返回空"
                            )
                        )
                        waitDialog.dismiss()
                        return
                    }
                    // success == false is reported with the server's desc; a null success flag
                    // counts as a pass.
                    if (poiCommitTask?.success == false) {

                        ToastUtils.show("提交success=false " + poiCommitTask?.desc)
                        CrashReport.postCatchedException(
                            Throwable(
                                "CustomCrash TaskListAdapter   requestCommitTask   " + poiCommitTask?.desc
                            )
                        )
                        waitDialog.dismiss()
                        return
                    }
                    // Deletes the submitted task's local rows, keyed by taskDt's pid, on io
                    // without waiting for the result, while the screen goes on to finish.
                    Observable.just(1).subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe {
                            TaskDataManager.getInstance().delPicTaskInfo(taskDt!!.pid!!)
                            toast("已提交的任务数据本地缓存数据库已清空。")
                        }
                    //控件只能在主线程修改
                    runOnUiThread {
                        // The button is blanked and disabled before finish() so it cannot trigger
                        // a second commit.
                        findViewById<Button>(R.id.confirmBtn).text = ""
                        findViewById<Button>(R.id.confirmBtn).isEnabled = false
                    }
                    waitDialog.dismiss()
                    ToastUtils.show("")

                    finish()

                }

                // A failed commit leaves the local rows and the uploaded flags in place, so
                // another submit only sends the track file and the commit again.
                override fun onFail(e: Exception?) {
                    CrashReport.postCatchedException(
                        Throwable(
                            "CustomCrash TaskListAdapter  requestCommitTask  请求失败" + e
                        )
                    )
                    waitDialog.dismiss()
                    ToastUtils.show("")
                }
            })


    }

    fun uploadSingleImage() {
        // Counts each upload result; the UI block runs only when context is a HomeActivity that is
        // not finishing.
        imageCount++
        val currentActivity = context as? HomeActivity
        if (currentActivity != null && !currentActivity.isFinishing) {
            currentActivity.runOnUiThread {
            }
        }
    }


    /**
     * Fetches the task detail by the given pid. The callback shows the package name as the title
     * and stores the detail, its pid and its orderId in the fields; any failure branch returns and
     * leaves them unchanged.
     */
    private fun requestPoiTaskDetail(pid: String): PoiTaskDetailRequestApi.TaskDetailInfo? {
        var td: PoiTaskDetailRequestApi.TaskDetailInfo? = null
        EasyHttp.get(this)
            .api(
                PoiTaskDetailRequestApi(

                pid
            ))
            .request(object : OnHttpListener<PoiTaskDetailRequestApi.TaskDetail?> {
                override fun onSucceed(taskDetail: PoiTaskDetailRequestApi.TaskDetail?) {
                    if (taskDetail == null) {
                        BuglyLog.e("requestTaskDetail", "")
                        Log.i("","")
                        return
                    }
                    // An expired-login code toasts and returns without going to the login screen.
                    if (taskDetail.code == 401 || taskDetail.code == 403) {
                        toast("")
                        Log.i("","")
                        return
                    }
                    if (taskDetail.success == false) {
                        BuglyLog.e("requestTaskDetail", taskDetail.desc)

                        Log.i("","")
                        return
                    }
                    if (taskDetail.data == null) {
                        BuglyLog.e("requestTaskDetail", taskDetail.errTrace)

                        Log.i("","")
                        return
                    }

                    Log.i("","")
                    // The response data is written to the local td and to the fields, and the
                    // fields are what the click handlers read.
                    td = taskDetail.data
                    val title = findViewById<TextView>(R.id.taskTitle)
                    title.text = td?.packageName
                    taskDt = td
                    dtTaskID = td?.pid
                    dtOrderID = td?.orderId

                }

                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestTaskDetail", "" + e)
                    Log.i("","")

                }
            })
        // Returns whatever td holds at this point; the rest of the class reads taskDt, which the
        // callback assigns.
        return td

    }

    /**
     * Inserts the row on io and does not report success or failure back.
     */
    fun insertTaskInfoDB(taskInfoData: TaskInfoData) {
        Observable.just(1).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            //更新数据
            .subscribe {
                val dao = TaskDataManager.getInstance().database.dao
                dao.insert(
                    taskInfoData
                )
            }
    }

     fun showLastedData() {


        // Looks up the stored row for taskId; a null taskId emits null instead of querying.
        Observable.create(Observable.OnSubscribe<TaskInfoData?> { subscriber ->
            try {
                subscriber.onNext(
                   taskId?.let { TaskDataManager.getInstance().database.dao.getTaskInfoData(it) }
                )
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<TaskInfoData?>() {
                override fun onNext(t: TaskInfoData?) {
                    // Fills the remark box from comment2.
                    findViewById<EditText>(R.id.remarkEdit).setText(t?.comment2)
                    t?.comment1
                    Log.i("","")
                }
                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }

                override fun onCompleted() {
                }
            })
    }


    //添加一个占位
    fun add_pic_holder() {
        // Adds a fixed 10-by-10 placeholder button and counts it as one more picture in the
        // current row.
        val imageView_holder = Button(this)
        imageView_holder.width = 10
        imageView_holder.height = 10
        imageView_holder.text = "nnnn"
        add_layout?.addView(imageView_holder)
        imageView_holder.setOnClickListener { toast("") }
        this.curren_row_pic_num++
    }

    /**
     * 显示提供的经过处理的图片
     */

    fun showPicPreview_CP(taskID: String) {
        // Builds the company grid from exportBuildingIndex with 1 as its second argument. Each row
        // needs three more lookups keyed by the part of its taskId before the first "-", its cmID
        // and unitStr as an Int.
        Observable.create(Observable.OnSubscribe<List<CommonData>> { subscriber ->
            try {

                val CommonDatas = TaskDataManager.getInstance().exportBuildingIndex(taskID,1)
                val CommonDataArrayList = ArrayList<CommonData>()
                // A unitStr that is not a number makes toInt() throw; the catch passes it to
                // onError, which only prints it, so the grid keeps its previous contents.
                for (companyData in CommonDatas) {

                    // Image type 0 fills cpImgPath_Gen and type 1 fills cpImgPath_Span; floorNum
                    // and comment1 are copied only for this company grid.
                    CommonDataArrayList.add(
                        CommonData(
                            picSum = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_picSum(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt()),
                            floorNum = companyData.floorNum,
                            cmId = companyData.cmID,
                            cpImgPath_Gen = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_imagePath(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt(),0),
                            cpImgPath_Span = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_imagePath(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt(),1),
                            buildingRemark = companyData.comment2,
                            remark = companyData.comment1,
                            taskId = companyData.taskId,
                            buildingName = companyData.unitStr,
                            orderId = companyData.orderId
                        )
                    )




                }
                Log.i("","${CommonDataArrayList.size}")

                subscriber.onNext(

                    CommonDataArrayList
                )
            } catch (e: Exception) {
                subscriber.onError(e)
            }


        }
        )
            .subscribeOn(Schedulers.io())
            //获得计算之后的结果
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<List<CommonData>>() {
                override fun onNext(traceInfo: List<CommonData>) {

                    waitDialog.show()
                    // Each call creates a new three-column layout and adapter, so the grid is
                    // rebuilt from scratch on every onResume.
                    val gridLayoutManager = GridLayoutManager(this@BuildingRecordActivity, 3)
                    findViewById<RecyclerView>(R.id.pic_grid_cp).layoutManager = gridLayoutManager
                    val adapter = RecyclerAdapterCP(traceInfo.toMutableList())
                    findViewById<RecyclerView>(R.id.pic_grid_cp).adapter = adapter

                    waitDialog.dismiss()
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()

                }

                override fun onCompleted() {
                }
            })


    }



    /**
     * Builds the building grid the same way from exportBuildingIndex with 0, without floorNum and
     * comment1.
     */
    fun showPicPreview_BD(taskID: String) {
        Observable.create(Observable.OnSubscribe<List<CommonData>> { subscriber ->
            try {

                val CommonDatas = TaskDataManager.getInstance().exportBuildingIndex(taskID,0)
                val CommonDataArrayList = ArrayList<CommonData>()
                for (companyData in CommonDatas) {

                    CommonDataArrayList.add(
                        CommonData(
                            picSum = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_picSum(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt()),
                            cmId = companyData.cmID,
                            cpImgPath_Gen = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_imagePath(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt(),0),
                            cpImgPath_Span = TaskDataManager.getInstance()
                                .exportBuildingCpInfo_imagePath(companyData.taskId.split("-")[0],companyData.cmID,companyData.unitStr.toInt(),1),
                            buildingRemark = companyData.comment2,
                            taskId = companyData.taskId,
                            buildingName = companyData.unitStr,
                            orderId = companyData.orderId
                        )
                    )




                }
                Log.i("","${CommonDataArrayList.size}")

                subscriber.onNext(

                    CommonDataArrayList
                )
            } catch (e: Exception) {
                subscriber.onError(e)
            }




        }
        )
            .subscribeOn(Schedulers.io())
            //获得计算之后的结果
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<List<CommonData>>() {
                override fun onNext(traceInfo: List<CommonData>?) {

                    waitDialog.show()
                    val gridLayoutManager = GridLayoutManager(this@BuildingRecordActivity, 3)
                    findViewById<RecyclerView>(R.id.pic_grid_bd).layoutManager = gridLayoutManager
                    // The list is copied into a mutable list for the adapter; the !! throws if a
                    // null list is emitted.
                    val finalList = traceInfo!!.toMutableList()


                    // The extra 0 argument is passed only for the building grid.
                    val adapter = RecyclerAdapterCP(
                        finalList,
                        0
                    )
                    findViewById<RecyclerView>(R.id.pic_grid_bd).adapter = adapter

                    waitDialog.dismiss()
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()

                }

                override fun onCompleted() {
                }
            })


    }

    companion object {
        /**
         * Puts the pid under "intent_task_id", the key that the lazy taskId reads, so callers must
         * pass a non-null id.
         */
        fun start(context: Context, pid: String) {
            val intent = Intent(context, BuildingRecordActivity::class.java)
            intent.putExtra("intent_task_id", pid)
            context.startActivity(intent)
        }
    }
}
