/*
 * Shows one row per task in a list and lets the user upload a task's captured photos, submit the
 * task, or release it. An upload click clears the adapter-level counters and starts collectImage
 * at group 0. Each group uploads its pending images one at a time, then writes a JSON file for the
 * group, uploads that file, reports the returned track URL through requestUploadTrack, and then
 * moves on to the next group until it reaches getMaxGroup. Submitting compares those counters and
 * the database counts before it shows the confirm dialog and calls requestCommitTask. After each
 * successful report, commit or release, the code calls the refresh callback so the owner can
 * reload the list.
 */
package com.eltaza.crowdsourcing.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppAdapter
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskFeeData
import com.eltaza.crowdsourcing.http.api.PoiTaskAbandonRequestApi
import com.eltaza.crowdsourcing.http.api.TaskAbandonRequestApi
import com.eltaza.crowdsourcing.http.api.TaskCommitRequestApi
import com.eltaza.crowdsourcing.http.api.TaskListRequestApi
import com.eltaza.crowdsourcing.http.api.UpdateImagesApi
import com.eltaza.crowdsourcing.http.api.UploadInfoRequestApi
import com.eltaza.crowdsourcing.http.model.HttpData
import com.eltaza.crowdsourcing.manager.ActivityManager
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.other.TimeUtil
import com.eltaza.crowdsourcing.taskRecord.BuildingRecordActivity
import com.eltaza.crowdsourcing.ui.activity.FeeUploadActivity
import com.eltaza.crowdsourcing.ui.activity.HomeActivity
import com.eltaza.crowdsourcing.ui.activity.LoginActivity
import com.eltaza.crowdsourcing.ui.activity.TaskDetailActivity
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.listener.OnUpdateListener
import com.hjq.http.model.ResponseClass
import com.hjq.shape.layout.ShapeConstraintLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.shape.view.ShapeView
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
 * The list owner supplies refresh, and it runs after a successful track report, a successful
 * commit or a release that returns code 200.
 */
class TaskListAdapter(context: Context, val refresh: ()->Unit) : AppAdapter<TaskListRequestApi.TaskInfo>(context) {

    /**
     * Adapter-level counters shared by every row. They are reset only by an upload click and
     * compared at submit time, for the order that click uploaded (groupOrderId) only.
     */
    var groupOrderId = ""
    /**
     * Goes up at the start of every collectImage call, so it counts the groups that were started,
     * not the groups that finished.
     */
    var groupNum = 0
    /**
     * Goes up only when the upload of a group's JSON file returns code 200.
     */
    var groupNumTrackUploadSuccess = 0
    /**
     * Goes up in requestUploadTrack when the response is non-null, is not an auth error and has
     * success not equal to false.
     */
    var groupNumTrackReportSuccess = 0

    /**
     * totalImage and uploadedImage belong to the adapter, so every row's collectImageCount
     * overwrites them. They hold the figures from whichever row's query finished last, and
     * uploadSingleImage reads them.
     */
    var totalImage: Int = 0
    var uploadedImage: Int = 0

    /**
     * viewType is ignored: every row uses the same task_item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * Binds one TaskInfo into task_item and attaches click handlers that capture that item's
     * fields as they were at bind time.
     */
    inner class ViewHolder : AppViewHolder(R.layout.task_item) {

        /**
         * Goes up by one for each image result this holder receives, whether that image upload
         * succeeded or failed. Nothing in this code resets it.
         */
        var imageCount: Int = 0

        /**
         * When getItem returns null, nothing is bound and the row keeps whatever a recycled view
         * last showed.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            item?.apply {
                //采集图片数量
                collectImageCount(itemView, pid, orderId?.toString())
                // 任务的描述
                itemView.findViewById<TextView>(R.id.name).text = pkgName



                // Any taskType outside 1, 2, 3, 100 and 101 falls through to the unknown-type
                // label.
                itemView.findViewById<TextView>(R.id.type).text =
                    when (taskType) {
                        1 -> "批量更新任务"
                        2, 3 -> "快速验证任务"
                        100 -> "点验证任务-POI"
                        101 -> "企业采集"
                        else -> "未知任务类型"
                    }

                // Inside apply, pid refers to the item's pid, so this line copies it into the
                // adapter field and maps null to an empty string. Every bind overwrites that
                // field.
                this@TaskListAdapter.pid = this.pid?:""
                itemView.findViewById<TextView>(R.id.idStr).text = this.pid
                //任务的价格
                itemView.findViewById<TextView>(R.id.price).text = "¥ " + taskPrice?.div(100)

                itemView.findViewById<TextView>(R.id.tvLevelCardInList).text = TimeUtil.calculateTimeDifference(validTime)

                // Turns the row back on, because a recycled row may have been disabled.
                itemView.isEnabled = true

                // 结算金额
                itemView.findViewById<TextView>(R.id.tv_payFinally).text = "结算金额：¥ " + settlePrice?.div(100)


                // Sets the bar width to zero before the asynchronous count arrives, so a recycled
                // row does not show the previous task's progress in the meantime.
                val params = itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams as ConstraintLayout.LayoutParams
                params.matchConstraintPercentWidth = 0f
                itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams = params

                //任务的状态
                val state = orderStatus
                // orderStatus!! throws when the status is null. Above 39 every action button is
                // hidden, and the settlement amount appears only for 70 or 51.
                if (state!! > 39) {
                    if (state == 70 || state == 51) {
                        itemView.findViewById<TextView>(R.id.tv_payFinally).visibility = View.VISIBLE
                    }
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).visibility = View.GONE
                    itemView.findViewById<ShapeTextView>(R.id.btnSubmit).visibility = View.GONE
                    itemView.findViewById<ShapeConstraintLayout>(R.id.btnUpload).visibility = View.GONE
                    itemView.findViewById<ShapeConstraintLayout>(R.id.btnUploadFee).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.time).text = "提交时间：2022.9.30"
                    itemView.findViewById<TextView>(R.id.progress).text = "提交图片数：n张"
                    itemView.findViewById<TextView>(R.id.progress).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.time).visibility = View.GONE
                } else {
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).visibility = View.VISIBLE
                    itemView.findViewById<ShapeTextView>(R.id.btnSubmit).visibility = View.VISIBLE
                    itemView.findViewById<ShapeConstraintLayout>(R.id.btnUpload).visibility = View.VISIBLE
                    // validTime!! throws on null. Only the text before the first space is shown,
                    // so "A B" displays as "A".
                    itemView.findViewById<TextView>(R.id.time).text = "截止日期：" + validTime!!.split(" ").get(0)
                    // A recycled row may come from a finished task, which hid these.
                    itemView.findViewById<ShapeConstraintLayout>(R.id.btnUploadFee).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.progress).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.time).visibility = View.VISIBLE
                    // Sets the settlement amount back to hidden, because the branch above may have
                    // shown it on a recycled row.
                    itemView.findViewById<TextView>(R.id.tv_payFinally).visibility = View.GONE
                }

                //点类和道路类
                if (Constants.taskType == "road") {
                    itemView.findViewById<TextView>(R.id.progress).text = "上传进度：0/0"
                    itemView.findViewById<TextView>(R.id.itemTypeText).text = "道路任务"
                    itemView.findViewById<TextView>(R.id.itemTypeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.record_blue))
                    itemView.findViewById<ImageView>(R.id.itemTypePic).setImageResource(R.drawable.graph)
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).text = "开始拍摄"
                    val layoutParams = itemView.findViewById<ShapeTextView>(R.id.btnStart).layoutParams
                    // The button heights and margins here are raw pixel values, not dp.
                    layoutParams.height = 100
                } else {
                    itemView.findViewById<TextView>(R.id.itemTypeText).text = "点类任务"
                    itemView.findViewById<TextView>(R.id.itemTypeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.pink))
                    itemView.findViewById<ImageView>(R.id.itemTypePic).setImageResource(R.drawable.poi)
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).text = "进行拍摄"
                    val layoutParams = itemView.findViewById<ShapeTextView>(R.id.btnStart).layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(0,50,0,0)
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).layoutParams = layoutParams
                    itemView.findViewById<ShapeTextView>(R.id.btnStart).layoutParams.height = 200
                    // Point tasks hide progress, submit and upload. At a status of 39 or below,
                    // that leaves start and fee upload as the row's only actions.
                    itemView.findViewById<TextView>(R.id.progress).visibility = View.GONE
                    itemView.findViewById<ShapeTextView>(R.id.btnSubmit).visibility = View.GONE
                    itemView.findViewById<ShapeConstraintLayout>(R.id.btnUpload).visibility = View.GONE
                }


                // The submit button is always drawn dimmed, whatever the upload state is.
                itemView.findViewById<ShapeTextView>(R.id.btnSubmit).alpha = 0.7f
                // 获取 groupID

                val lastUploadedGroup = Constants.getUploadedGroup(pid, orderId.toString())
                val maxGroup = Constants.getMaxGroup(pid, orderId.toString())
                Log.d("Mao", "取到的最大groupId是" + maxGroup + ", 上次上传到 " + lastUploadedGroup)


                // Every click resets all three counters for this order and always starts again
                // from group 0. collectImage then moves to each following group by calling itself.
                itemView.findViewById<ShapeConstraintLayout>(R.id.btnUpload).setOnClickListener {
                    groupOrderId = orderId.toString()
                    groupNum = 0
                    groupNumTrackReportSuccess = 0
                    groupNumTrackUploadSuccess = 0
                    // The handler treats a negative maxGroup as "nothing captured yet", so it
                    // starts no upload and only shows a toast.
                    if (maxGroup < 0) {
                        ToastUtils.show("您还没开拍，快去任务地拍摄吧")
                    } else {
                        ToastUtils.show("上传中，请保证网络畅通")
                        Log.d("Mao", "开始上传 0")
                        // With a null pid the counters are already cleared but no upload starts,
                        // so a later submit check fails because groupNum stays 0.
                        pid?.let { id -> collectImage(id, orderId.toString(), 0) }
                    }
                }

                itemView.findViewById<ShapeTextView>(R.id.btnSubmit).setOnClickListener {

                    // The database queries run on an io thread. The result reaches the main thread
                    // as a pair of (can submit, fee list).
                    Observable.just(1).subscribeOn(Schedulers.io()).map {

                        try {
                            val uploadCount = TaskDataManager.getInstance().exportOrderPicUpdatedCount(orderId.toString())
                            val totalCount = TaskDataManager.getInstance().exportOrderPicCount(orderId.toString())
                            var finish = false
                            // With no captured photos the task can never be submitted, whatever
                            // the counters say.
                            if (totalCount == 0) {
                                Log.i("upload", "未开始采集，不能提交")
                                finish = false
                            } else if (groupOrderId == orderId.toString() && groupNum != 0 && groupNum == groupNumTrackUploadSuccess && groupNum == groupNumTrackReportSuccess) {
                                Log.i("upload", "已上传" + uploadCount + "-总计" + totalCount)
                                // Up to 9 photos may still be waiting. Example: a total of 120
                                // with 111 uploaded leaves 9, so the task can be submitted; with
                                // 110 uploaded it cannot.
                                finish = totalCount - uploadCount < 10
                            } else {
                                finish = false
                            }
                            // pid!! throws on null, and the catch below turns that, like any
                            // exception here, into (false, empty list).
                            val list: List<TaskFeeData> = TaskDataManager.getInstance().exportFeeInfos(pid!!, orderId.toString())
                            finish to list
                        } catch (e: Exception) {
                            false to emptyList<TaskFeeData>()
                        }

                    }.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Subscriber<Pair<Boolean, List<TaskFeeData>>>() {
                            override fun onCompleted() {
                            }

                            // Reached only by failures outside the try block, since the map itself
                            // catches every Exception.
                            override fun onError(e: Throwable) {
                                Toast.makeText(context, "查询上传条件失败，请重试", Toast.LENGTH_SHORT).show()
                            }

                            override fun onNext(result: Pair<Boolean, List<TaskFeeData>>) {
                                val (canSubmit, list) = result

                                if (canSubmit) {
                                    // A debug-style toast that shows the three counters before the
                                    // dialog opens.
                                    Toast.makeText(context, "总" + groupNum + "-传" + groupNumTrackUploadSuccess + "-报" + groupNumTrackReportSuccess, Toast.LENGTH_SHORT).show()

                                    //提交数据
                                    MessageDialog.Builder(itemView.context).setTitle("提示").setMessage("确认提交任务？任务提交后不可继续采集哦").setConfirm("取消").setCancel("确认提交").setListener(object : MessageDialog.OnListener {
                                        override fun onConfirm(dialog: BaseDialog?) {
                                            dialog?.dismiss()
                                        }

                                        override fun onCancel(dialog: BaseDialog?) {
                                            // 没有任务直接返回
                                            if (maxGroup < 0) {
                                                ToastUtils.show("还未开始采集，无法提交")
                                                //代表没有上传过图片，不用走提交接口
                                            } else {
                                                // Each TaskFeeData becomes one entry holding its
                                                // price and picture URL. An empty fee list sends an
                                                // empty array.
                                                val reimbursementList = JSONArray()
                                                for (taskFee in list) {
                                                    val reimbursement = JSONObject()
                                                    reimbursement.put("reimbursementAmount", taskFee.price);
                                                    reimbursement.put("reimbursementUrl", taskFee.picUrl);
                                                    reimbursementList.put(reimbursement)
                                                }

                                                val jsonObject = JSONObject()
                                                // The id is sent as a string here, and a null
                                                // userInfo sends the text null. The release and
                                                // report requests put the raw id value instead.
                                                jsonObject.put("openId", LoginUserInfo.userInfo?.id.toString())
                                                jsonObject.put("pid", pid)
                                                jsonObject.put("orderId", orderId)
                                                // These progress fields are always sent as zero. The
                                                // server gets no length or rate figures from this
                                                // code.
                                                jsonObject.put("addedLen", 0.00)
                                                jsonObject.put("commitType", 0)
                                                jsonObject.put("reportErrorCount", 0)
                                                jsonObject.put("uploadRate", 0)
                                                jsonObject.put("commitLen", 0)
                                                jsonObject.put("reimbursementList", reimbursementList)
                                                requestCommitTask(jsonObject.toString(), itemView)
                                            }
                                        }
                                    }).show()


                                } else {
                                    Toast.makeText(context, "⚠️\"未上传完成\"或\"未开始采集\"，无法提交。\n(总" + groupNum + "-传" + groupNumTrackUploadSuccess + "-报" + groupNumTrackReportSuccess + ")", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                }


                // Returns true to consume the long press, so no click event follows it.
                itemView.setOnLongClickListener {
                    MessageDialog.Builder(itemView.context).setTitle("提示").setMessage("确认释放任务？").setConfirm("取消").setCancel("确认释放").setListener(object : MessageDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                            dialog?.dismiss()
                        }

                        override fun onCancel(dialog: BaseDialog?) {
                            val jsonObject = JSONObject()
                            jsonObject.put("openId", LoginUserInfo.userInfo?.id)
                            jsonObject.put("pid", pid)
                            jsonObject.put("orderId", orderId)
                            jsonObject.put("unbindReasonType", 4);


                            // The release endpoint is picked by the global taskType. Each endpoint
                            // runs only when the item's pid is non-null.
                            if (Constants.taskType == "road") {
                                pid?.let { id -> requestAbandonTask(jsonObject.toString(), itemView, id) }
                            } else {
                                pid?.let { id -> requestAbandonPoiTask(jsonObject.toString(), itemView, id) }
                            }


                        }
                    }).show()


                    true
                }

                itemView.setOnClickListener {
                }

                // Opens the road detail screen or the building record screen, depending on the
                // global taskType, and only when pid and the view's context are both non-null.
                itemView.findViewById<ShapeTextView>(R.id.btnStart).setOnClickListener { view ->

                    pid?.let {
                        view.context?.let { it1 ->

                            if (Constants.taskType == "road") {
                                pid?.let { TaskDetailActivity.start(view.context, it) }
                            } else {
                                pid?.let { BuildingRecordActivity.start(view.context, it) }
                            }
                        }
                    }
                }


                // 点类任务加入信息上传按钮
                itemView.findViewById<ShapeConstraintLayout>(R.id.btnUploadFee).setOnClickListener {
                    FeeUploadActivity.start(
                        it.context,
                        pid!!, orderId.toString()
                    )
                }
            }
        }


        /**
         * Emits [uploaded, total] on an io thread and writes both adapter fields as a side effect.
         * Null ids take the error path, which only logs and leaves the bar at the zero width set
         * during bind.
         */
        private fun collectImageCount(itemView: View, taskId: String?, orderId: String?) {
            Observable.create<IntArray> {
                if (taskId == null || orderId == null) {
                    it.onError(Throwable("taskId or orderId is null"))
                } else {
                    val dao = TaskDataManager.getInstance().database.dao
                    totalImage = dao.getTaskImageCount(taskId, orderId)
                    uploadedImage = 0
                    uploadedImage = dao.getUploadedImageCount(taskId, orderId)
                    // getTaskImageCount counts the photos not yet uploaded: the total adds the
                    // uploaded ones.
                    if (uploadedImage > 0) {
                        totalImage += uploadedImage
                    }
                    Log.d("MJNTEST", "collectImageCount Cal " + taskId + " " + uploadedImage + "  " + totalImage)
                    // onCompleted is never signalled. The subscriber needs only this single
                    // onNext.
                    it.onNext(intArrayOf(uploadedImage, totalImage))
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<IntArray>() {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    Log.d("MJNTEST", "上传个数失败  " + e)
                    e.printStackTrace()
                }

                override fun onNext(calResult: IntArray?) {
                    // The text is written even when the total is 0, so an empty task shows 0/0.
                    itemView.findViewById<TextView>(R.id.progress).text = "上传进度：" + calResult?.get(0) + "/" + calResult?.get(1)
                    // Skips the width update when the total is 0, which avoids dividing by zero.
                    // Example: 3 of 12 uploaded sets the width to 0.25.
                    if (calResult == null || calResult[1] != 0) {
                        val params = itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams as ConstraintLayout.LayoutParams
                        params.matchConstraintPercentWidth = (calResult?.get(0)?.toFloat()?.div(calResult[1].toFloat()))!!
                        itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams = params
                    }
                }
            })
        }

        /**
         * Uploads one group and then chains to the next. If any image upload throws, control goes
         * to onError, and neither later groups nor upLoadFinish run for that click.
         */
        fun collectImage(taskId: String, orderId: String, groupId: Int) {

            // Counted before any work is done, so a group that later fails still raises groupNum
            // and keeps the submit check false.
            ++groupNum
            Log.i("Mao-l", "开始上传group[" + groupId + "]")
            Observable.just(1).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
                // Fetches the rows of this group not yet marked uploaded, then keeps only those
                // flagged hasImage whose file name passes filterTaskDataByValidImagePath.
                val taskGroupUnUpload = TaskDataManager.getInstance().database.dao.getTaskGroupUnUpload(taskId, orderId, groupId)
                val filteredList: List<TaskData> = taskGroupUnUpload.filter { task -> task.hasImage }
                Log.i("Mao-l", "查询group[" + groupId + "]-待上传图片数" + filteredList.size + "张")
                filterTaskDataByValidImagePath(filteredList)
            }.flatMap {
                Observable.from(it)
            }.map {

                Log.i("Mao-l", "上传图片中-图片[" + it.imagePath + "]")

                // execute blocks the io thread until the server answers, so images go up one at a
                // time in list order. The cast requires the row to be inside a HomeActivity; any
                // other context throws ClassCastException.
                val response = EasyHttp.post(itemView.context as HomeActivity).api(UpdateImagesApi().apply {
                    setImage(File(it.imagePath))
                    setTaskID(taskId)
                    setOrderID(orderId)
                    setGroupID(groupId.toString())
                    // Sends the image name up to its first dot, so "abc.def.jpg" is sent as "abc".
                    setFileName(it.imageName.split(".")[0])
                    setFileType("jpg")
                }).execute(object : ResponseClass<HttpData<String>>() {})

                // Keeps the row with its response so onNext can mark exactly that row as uploaded.
                TaskResult(it, response)
            }.subscribe(object : Subscriber<TaskResult>() {
                // Runs only after every image of the group has produced a result without an error.
                // A group with no pending images comes straight here.
                override fun onCompleted() {
                    Log.i("Mao-l", "group[" + groupId + "]-图片均已上传完成")
                                Observable.just(2).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {

                                    var txtPath = ""
                                    // The callers here pass 0 and then add one each time, so this
                                    // branch runs for every group they start. A groupId of -1
                                    // would leave the path empty and fall into the missing-file
                                    // branch.
                                    if (groupId != -1) {
                                        txtPath = Constants.application!!.externalCacheDir?.absolutePath + "/" + taskId + "/" + orderId + "/" + groupId
                                        // Writes the group's JSON into a folder named
                                        // taskId/orderId/groupId under the external cache
                                        // directory. The upload below reads that same folder with
                                        // Constants.JSON_FILE_NAME.
                                        TaskDataManager.getInstance().exportGroupJson(
                                            taskId,
                                            orderId,
                                            groupId, txtPath, Constants.JSON_FILE_NAME
                                        )
                                        Log.i("Mao-l", "group[" + groupId + "]-生成json文件成功-" + txtPath)
                                    }

                                    txtPath
                                }.subscribe(object : Subscriber<String>() {
                                    override fun onCompleted() {
                                        Log.i("Mao-l", "group[" + groupId + "]-生成轨迹完成后的 onCompleted")
                                    }

                                    // A failed export is only logged and reported. The chain stops
                                    // here, with no next group and no finish toast.
                                    override fun onError(e: Throwable) {
                                        Log.i("Mao-l", "group[" + groupId + "]-生成json文件失败 " + e)
                                        BuglyLog.e(
                                            "TaskListAdapter",
                                            "生成json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + ",  groupid = " + groupId
                                        )
                                        CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + "  " + "生成json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + ",  groupid = " + groupId + " "))
                                    }

                                    override fun onNext(jsonPath: String) {
                                        Log.i("Mao-l", "group[" + groupId + "]-生成json文件后的 onNext，这个group图片上传完了、txt生成完了还没上传")

                                        val file = File(jsonPath)
                                        // Checks that the group folder exists. When it is missing,
                                        // this group's JSON is skipped, no counter changes and
                                        // setUploadedGroup is not called, so the submit check for
                                        // this round stays false.
                                        if (!file.exists()) {

                                            // Reads maxGroup again at this point, so groups
                                            // captured after the upload click are still reached.
                                            val maxGroup = Constants.getMaxGroup(taskId, orderId)
                                            //说明json文件未生成成功

                                            Log.i("Mao-l", "group[" + groupId + "]-生成json路径下文件不存在时的情况")
                                            if (groupId < maxGroup) {
                                                this@ViewHolder.collectImage(taskId, orderId, groupId + 1)
                                            } else {
                                                this@ViewHolder.upLoadFinish()
                                            }


                                            CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter 上传文件Process" + "  " + "json未生成成功"))
                                            return
                                        }
                                        Log.i("Mao-l", "group[" + groupId + "]-开始上传生成的json")

                                        // This upload is asynchronous and needs the same
                                        // HomeActivity context as the image uploads.
                                        EasyHttp.post(itemView.context as HomeActivity).api(UpdateImagesApi().apply {
                                            setImage(File(jsonPath, Constants.JSON_FILE_NAME))
                                            setTaskID(taskId)
                                            setOrderID(orderId)
                                            setGroupID(groupId.toString())
                                            setFileName(Constants.JSON_FILE_NAME.split(".")[0])
                                            setFileType("txt")
                                        }).request(object : OnUpdateListener<UpdateImagesApi.resInfo> {
                                            override fun onSucceed(data: UpdateImagesApi.resInfo?) {
                                                // On an auth error the code opens login, closes
                                                // every activity except LoginActivity and returns,
                                                // so no report is made and no later group starts.
                                                if (data?.code == 401 || data?.code == 403) {
                                                    ToastUtils.show("登录失效，请重新登录")
                                                    LoginActivity.start(context)
                                                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                                                    return
                                                }
                                                // Only code 200 counts as an upload success. Other
                                                // codes still go on to report and move to the next
                                                // group.
                                                if (data?.code == 200) {
                                                    ++groupNumTrackUploadSuccess
                                                }
                                                Log.i("Mao-l", "group[" + groupId + "]-开始上报这个trackUrl到UploadTrack接口-" + data?.code)
                                                // Replaces the last path segment of the returned URL
                                                // with trackInfo.txt, so "a/b/c.txt" becomes
                                                // "a/b/trackInfo.txt". data must be non-null and
                                                // hold a slash, or indexOf!! or substring throws.
                                                var trackUrl = data?.data
                                                val indexOf = trackUrl?.lastIndexOf("/")
                                                trackUrl = trackUrl?.substring(0, indexOf!!) + "/trackInfo.txt"
                                                val jsonObject = JSONObject()
                                                jsonObject.put("openId", LoginUserInfo.userInfo?.id)
                                                jsonObject.put("pid", taskId)
                                                jsonObject.put("orderId", orderId.toLong())
                                                jsonObject.put("collectId", groupId.toLong())
                                                jsonObject.put("trackUrl", trackUrl)

                                                // The report runs asynchronously, and the next group
                                                // starts without waiting for it.
                                                // groupNumTrackReportSuccess can therefore lag
                                                // behind the other counters for a moment after the
                                                // last group.
                                                requestUploadTrack(jsonObject.toString(), itemView)

                                                //记录当前group,方便下次check从哪个group开始上传图片
                                                Constants.setUploadedGroup(taskId, orderId, groupId)
                                                val maxGroup = Constants.getMaxGroup(taskId, orderId)

                                                // Moves on while groupId is below the freshly read
                                                // maximum. Example: with a maximum of 2, groups 0, 1
                                                // and 2 are uploaded and upLoadFinish runs after
                                                // group 2.
                                                if (groupId < maxGroup) {
                                                    Log.i("Mao-l", "group[" + groupId + "]-上传完成，开始下一个group")
                                                    this@ViewHolder.collectImage(taskId, orderId, groupId + 1)
                                                } else {
                                                    Log.i("Mao-l", "全部上传完成")
                                                    this@ViewHolder.upLoadFinish()
                                                }
                                            }

                                            // A failed JSON upload ends the chain: no report, no
                                            // next group and no finish toast.
                                            override fun onFail(e: java.lang.Exception?) {
                                                ToastUtils.show("轨迹文件上传失败！")
                                                Log.e("MJNTEST", "上传json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + ",  groupid = " + groupId)
                                                CrashReport.postCatchedException(
                                                    Throwable(
                                                        "CustomCrash TaskListAdapter " + "上传json文件失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + ",  groupid = " + groupId
                                                    )
                                                )
                                            }

                                            override fun onProgress(progress: Int) {

                                            }
                                        })
                                    }
                                })


                }

                override fun onError(e: Throwable?) {
                    Log.d("MJNTEST", "upload image error " + e)
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + "单张照片上传失败 " + e + "   ,taskid = " + taskId + ", orderid = " + orderId + ",  groupid = " + groupId))
                    e?.printStackTrace()
                }

                // Moves the progress display forward for every image result, whether or not that
                // image's request succeeded.
                override fun onNext(uploadResult: TaskResult?) {
                    Log.d("MJNTEST", "upload image finish " + uploadResult?.task?.imagePath)
                    uploadSingleImage()

                    if (uploadResult == null) {
                        return
                    }
                    // Only successful rows are marked and saved, so a failed image is queried
                    // again on the next upload click.
                    if (uploadResult.result.isRequestSucceed) {
                        uploadResult.task.uploaded = true
                        TaskDataManager.getInstance().getDao().update(uploadResult.task)
                    }
                }

            })
        }

        /**
         * 上传完成一张照片、刷新进度条和progress
         */
        fun uploadSingleImage() {
            // Keeps counting across groups and rounds for this holder. The bar is uploadedImage
            // plus imageCount over totalImage. Example: 4 already uploaded, 3 sent, a total of 10
            // gives 0.7 and the text 7/10.
            imageCount++
            Log.d(
                "MJNTEST",
                "single image finish imagecount = " + imageCount + "   total = " + totalImage + "  progress = " + imageCount.toFloat() / totalImage
            )
            // Called from an io thread, so the view changes go through runOnUiThread. They are
            // skipped when the context is not a HomeActivity or the activity is finishing.
            if (context is HomeActivity) {
                if (!(context as HomeActivity).isFinishing) {
                    (context as HomeActivity).runOnUiThread {
                        val params = itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams as ConstraintLayout.LayoutParams
                        params.matchConstraintPercentWidth = (imageCount + uploadedImage).toFloat() / totalImage
                        itemView.findViewById<ShapeView>(R.id.progressUpload).layoutParams = params
                        itemView.findViewById<TextView>(R.id.progress).text = "上传进度：" + (uploadedImage + imageCount) + "/" + totalImage
                    }
                }
            }
        }

        /**
         * Only shows a toast. No counter is reset and refresh is not called here.
         */
        fun upLoadFinish() {
            Log.d("MJNTEST", "all task finish")
            ToastUtils.show("恭喜，已采集的部分上传完成～")
        }

    }

    /**
     * 只保留文件名为13到17位纯数字的图片
     */
    private fun filterTaskDataByValidImagePath(taskList: List<TaskData>?): List<TaskData>? {
        if (taskList == null) return null
        val filteredList = mutableListOf<TaskData>()

        taskList.forEach { taskData ->
            val imagePath = taskData.imagePath
            val lastSlash = imagePath.lastIndexOf('/')
            val fileName = if (lastSlash != -1) imagePath.substring(lastSlash + 1) else null

            // A path without a slash is dropped. Only names of 13 to 17 characters that are all
            // digits pass. Example: "dir/12345678901234" is kept, but "dir/12345678901234.jpg" is
            // dropped because the dot is not a digit.
            if (fileName != null && fileName.length in 13..17 && fileName.all { it.isDigit() }) {
                filteredList.add(taskData)
            }
        }

        return filteredList
    }

    data class TaskResult(val task: TaskData, val result: HttpData<String>)

    /**
     * 上传轨迹
     */
    fun requestUploadTrack(jsonStr: String, view: View) {
        /**
         * Called once for each group whose JSON upload succeeded. A successful report raises
         * groupNumTrackReportSuccess and then reloads the list through refresh.
         */
        EasyHttp.post(view.context as HomeActivity).api(UploadInfoRequestApi()).body(JsonBody(jsonStr)).request(object : OnHttpListener<UploadInfoRequestApi.UploadInfo> {
            override fun onSucceed(result: UploadInfoRequestApi.UploadInfo?) {

                Log.i("mao-l", "执行了上报，" + result?.code)


                if (result == null) {
                    Log.i("mao-l", "执行了上报，" + result?.code + "，result空")
                    BuglyLog.e("requestUploadTrack", "返回空")
                    return
                }

                if (result.code == 401 || result.code == 403) {
                    ToastUtils.show("登录失效，请重新登录")
                    LoginActivity.start(context)
                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    return
                }
                // Only an explicit false counts as failure, so a null success flag is treated as a
                // successful report.
                if (result.success == false) {
                    Log.i("mao-l", "执行了上报，" + result?.code + "，未成功")
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + " " + "requestUploadTrack   " + result.desc))
                    return
                }
                Log.i("mao-l", "执行了上报，" + result?.code + "，成功")
                groupNumTrackReportSuccess++
                refresh()
            }

            // A failed request is only reported to Bugly, and the report counter does not change,
            // which keeps the submit check false.
            override fun onFail(e: java.lang.Exception?) {
                Log.i("mao-l", "执行了上报，失败")
                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter     requestUploadTrack     请求失败   " + e))
            }
        })
    }

    /**
     * 提交任务
     */
    fun requestCommitTask(jsonStr: String, view: View) {
        // Sends the body built in the submit dialog. On success it shows a toast and reloads the
        // list through refresh.
        EasyHttp.post(view.context as HomeActivity).api(TaskCommitRequestApi()).body(JsonBody(jsonStr)).request(object : OnHttpListener<TaskCommitRequestApi.TaskRes> {
            override fun onSucceed(result: TaskCommitRequestApi.TaskRes?) {

                // The auth codes are checked with safe calls before the null check, so a null
                // result gets past this step and reaches the empty-response branch.
                if (result?.code == 401 || result?.code == 403) {
                    ToastUtils.show("登录失效，请重新登录")
                    LoginActivity.start(context)
                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    return
                }
                if (result == null) {
                    ToastUtils.show("提交返回空")
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + " " + "requestCommitTask  " + "返回空"))
                    return
                }
                if (result.success == false) {
                    ToastUtils.show("提交success=false " + result.desc)
                    CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + "  " + "requestCommitTask   " + result.desc))
                    return
                }
                ToastUtils.show("提交成功");
                refresh()
            }

            override fun onFail(e: java.lang.Exception?) {
                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + "" + " requestCommitTask  " + "请求失败" + e))
            }
        })
    }

    /**
     * 释放点类任务
     */
    fun requestAbandonPoiTask(jsonStr: String, view: View, pid: String) {
        // Releases a point task. Only code 200 shows a toast and refreshes the list; every other
        // code is silently ignored.
        EasyHttp.post(view.context as HomeActivity).api(PoiTaskAbandonRequestApi()).body(JsonBody(jsonStr)).request(object : OnHttpListener<TaskAbandonRequestApi.TaskRes> {
            override fun onSucceed(result: TaskAbandonRequestApi.TaskRes?) {

                if (result?.code == 401 || result?.code == 403) {
                    ToastUtils.show("登录失效，请重新登录")
                    LoginActivity.start(context)
                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    return
                }
                if (result?.code == 200) {
                    Toast.makeText(context, "任务释放成功", Toast.LENGTH_SHORT).show()
                    refresh()
                }
            }

            override fun onFail(e: java.lang.Exception?) {
                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + " " + "requestAbandonTask  " + "请求失败" + e))
            }
        })
    }

    /**
     * 释放道路类任务
     */
    fun requestAbandonTask(jsonStr: String, view: View, pid: String) {
        // Releases a road task with the same handling as the point release, but through the road
        // endpoint.
        EasyHttp.post(view.context as HomeActivity).api(TaskAbandonRequestApi()).body(JsonBody(jsonStr)).request(object : OnHttpListener<TaskAbandonRequestApi.TaskRes> {
            override fun onSucceed(result: TaskAbandonRequestApi.TaskRes?) {

                if (result?.code == 401 || result?.code == 403) {
                    ToastUtils.show("登录失效，请重新登录")
                    LoginActivity.start(context)
                    ActivityManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    return
                }
                if (result?.code == 200) {
                    Toast.makeText(context, "任务释放成功", Toast.LENGTH_SHORT).show()

                    refresh()

                }
            }

            override fun onFail(e: java.lang.Exception?) {
                CrashReport.postCatchedException(Throwable("CustomCrash TaskListAdapter " + " " + "requestAbandonTask  " + "请求失败" + e))
            }
        })
    }


    /**
     * Written by every onBindView with the most recently bound item's pid, or an empty string when
     * that pid is null.
     */
    var pid: String = ""

}
