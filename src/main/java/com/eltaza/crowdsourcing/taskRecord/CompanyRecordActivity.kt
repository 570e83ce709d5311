/*
 * Records one building or company entry of a task: the intent string supplies the task id, order
 * id and cp_id, and lookup_his_data loads any saved TaskInfoData for that cp_id to fill in the
 * floor, state and remark. Choosing a state in stateChoose sets lastId_int. That value picks the
 * photo set that showPicPreview shows and the label POICamera gives new photos. Database reads run
 * on the io scheduler, and their results are applied to views on the main thread. Confirm saves a
 * TaskInfoData only when exportPicNum returns photos for the current cp_id and state, and then
 * closes the screen.
 */
package com.eltaza.crowdsourcing.taskRecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.eltaza.base.BaseDialog
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.datasource.TaskData
import com.eltaza.crowdsourcing.datasource.TaskDataManager
import com.eltaza.crowdsourcing.datasource.TaskInfoData
import com.eltaza.crowdsourcing.http.api.PoiTaskDetailRequestApi
import com.eltaza.crowdsourcing.other.RecyclerAdapter
import com.eltaza.crowdsourcing.ui.activity.BrowserActivity
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog
import com.eltaza.crowdsourcing.ui.dialog.WaitDialog
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup
import com.nex3z.togglebuttongroup.button.LabelToggle

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CompanyRecordActivity : AppActivity() {
    /**
     * Read lazily from the extra that start() writes. When it is null, parse_pass_str is skipped,
     * so task_id stays empty and cp_id stays 1.
     */
    val info_pass_str by lazy { getIntent().getStringExtra(INTENT_TEMP) }
    var task_id : String = ""
    var lastFloor : Int = 0
    /**
     * A value of 0 means a building. lookup_his_data shows the building layout for 0 and the
     * company layout for any other value.
     */
    var cp_id : Int = 1
    /**
     * Holds the text of the selected toggle and is saved as the record's state. lookup_his_data
     * later compares the stored comment1 with state_1 and state_2 to re-check the matching toggle.
     */
    var stateStr : String = ""
    var commentStr : String = ""
    var taskDt: PoiTaskDetailRequestApi.TaskDetailInfo? = null
    var dtTaskID: String? = ""
    var dtOrderID: String? = ""

    /**
     * The default of 9 is kept until a state is chosen.
     */
    var lastId: Int = 9                 // 纯结构id，用于Toggle复选中的单选
    /**
     * Holds 0 for state_1 and 1 for state_2. The default of 9 is what onResume and the camera
     * label use before any state is chosen.
     */
    var lastId_int: Int = 9

    val del_floor: View by lazy { findViewById(R.id.del_floor) }
    val floor_value: EditText by lazy { findViewById(R.id.floor_value) }
    val add_floor: View by lazy { findViewById(R.id.add_floor) }
    val add_pic: View by lazy { findViewById(R.id.add_pic) }
    val stateChoose: SingleSelectToggleGroup by lazy { findViewById(R.id.stateChoose) }
    val confirmBtn: View by lazy { findViewById(R.id.confirmBtn) }
    val QA: View by lazy { findViewById(R.id.QA) }

    /**
     * Created on first use. showPicPreview shows it and dismisses it within the same main-thread
     * callback.
     */
    val waitDialog: BaseDialog by lazy {
        WaitDialog.Builder(this)
            // 消息文本可以不用填写
            .setMessage(getString(R.string.common_loading))
            .create()
    }

    override fun getLayoutId(): Int {
        return R.layout.company_record_activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        Log.i("Mao","initData在这里执行开始")

        Log.i("Mao","initData在这里执行结束")

    }
    /**
     * Back always asks first. The cancel-side button finishes the activity, and the confirm-side
     * button only dismisses the dialog, so the user stays on the screen.
     */
    override fun onBackPressed() {
        MessageDialog.Builder(this)
            .setTitle("提醒")
            .setMessage("您还未保存，是否放弃当前修改")
            .setCancel("确认放弃")
            .setConfirm("取消")
            .setListener(object  : MessageDialog.OnListener  {
                override fun onConfirm(dialog: BaseDialog?) {
                    dialog!!.dismiss()
                }

                override fun onCancel(dialog: BaseDialog?) {
                  // finish() is called before the dialog is dismissed.
                  finish()
                    dialog!!.dismiss()

                }
            })
            .show()
    }

    override fun initView() {
        //获取pass-进来的信息
        info_pass_str?.let { parse_pass_str(it) }

        Log.i("mao","initView，进来了")

        Log.i("Mao","initView在这里执行开始")
        del_floor.setOnClickListener {
            // An empty field or a lone sign counts as floor 0. There is no lower bound, so the
            // floor can go below zero.
            var floor = floor_value.text.toString().toIntOrNull() ?: 0
              floor_value.setText((--floor).toString()) }
        // Uses the same parsing as del_floor with no upper bound, so an empty field becomes "1".
        add_floor.setOnClickListener {
            var floor = floor_value.text.toString().toIntOrNull() ?: 0
            floor_value.setText((++floor).toString()) }

        add_pic.setOnClickListener { //打开相机，拍摄当前 cp_id 与状态对应的照片
            // The photo label joins cp_id and the state index. For example, cp_id 3 with state_2
            // gives "3-1", and before any state is chosen it gives "3-9".
            POICamera.start(this, task_id,dtOrderID,"${cp_id}-${lastId_int}",2)
        }

        // Only the two known state texts change lastId_int and open the photo section. Any other
        // checked toggle still updates stateStr but keeps the earlier index.
        stateChoose.setOnCheckedChangeListener { group1: SingleSelectToggleGroup?, checkedId: Int ->
        // 获取选中的RadioButton，存的是原生的ID
        val selectedRadioButton = findViewById<SingleSelectToggleGroup>(R.id.stateChoose).findViewById(findViewById<SingleSelectToggleGroup>(R.id.stateChoose).checkedId) as LabelToggle
        stateStr = selectedRadioButton.text as String

        if (selectedRadioButton.text == getString(R.string.state_1)) {
            lastId = checkedId
            lastId_int = 0
            Log.i("mao","lastId-"+lastId)
            showPicPreview(task_id,cp_id.toString(),lastId_int)                                  //展示此状态片信息 和 打开显示框
            findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.VISIBLE
        }else if(selectedRadioButton.text == getString(R.string.state_2)) {
            lastId = checkedId
            lastId_int = 1
            Log.i("mao","lastId-"+lastId)
            showPicPreview(task_id,cp_id.toString(),lastId_int)                            //展示此状态片信息 和 打开显示框
            findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.VISIBLE
        }


    }


        //点击确定，有拍摄记录时将信息保存到表里并关闭页面
        confirmBtn.setOnClickListener {
            // exportPicNum is queried for the current task_id, cp_id and state index, and only
            // whether the returned list is empty decides the outcome.
            Observable.create { subscriber: Subscriber<in List<TaskData>> ->
                try {
                    Log.i("mao","0444-"+ task_id +"-"+lastId_int)
                    subscriber.onNext(TaskDataManager.getInstance().exportPicNum(task_id, cp_id.toString(), lastId_int ))
                } catch (e: Exception) {
                    Log.i("mao","0555")
                    subscriber.onError(e)
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<List<TaskData>>() {
                    override fun onCompleted() {
                        Log.i("mao", "0333")
                    }

                    override fun onError(e: Throwable?) {
                        Log.i("mao","0222")
                        e?.printStackTrace()
                    }

                    override fun onNext(traceInfo: List<TaskData>?) {
                        Log.i("mao", "0111")
                        // The record id has the form task_id-cp_id, for example "T1-3". It matches
                        // the key lookup_his_data reads, so saving again for the same cp_id
                        // targets the same id. An unparsable floor is saved as 0.
                        if (traceInfo!!.isNotEmpty()) { //有至少一个有效的拍摄信息
                            //插入表数据，并且关闭页面
                            var newData = TaskInfoData(
                                    task_id + "-" + cp_id,
                                    dtOrderID,
                                    "",
                                    0.0,
                                    0.0,
                                    0,
                                    System.currentTimeMillis(),
                                    stateStr,
                                    findViewById<EditText>(R.id.remarkEdit).text.toString(),
                                    lastId_int.toString(),
                                    cp_id,
                                    findViewById<EditText>(R.id.floor_value).text.toString().toIntOrNull() ?: 0
                            )
                            // The insert is scheduled on the io scheduler and finish() does not
                            // wait for it.
                            insertTaskInfoDB(newData)
                           this@CompanyRecordActivity.finish()

                        }else{
                            toast("暂无有效的拍摄哦 =.= emo")
                        }

                    }

                })


        }

        //帮助文档
        QA.setOnClickListener {
            BrowserActivity.start(getContext(), "https://app-test.example/help")
        }


        findViewById<View>(R.id.recyclerView)


        Log.i("Mao","initView在这里执行结束")
    }

    /**
     * The photo grid is reloaded each time the activity resumes, so photos taken since it was last
     * shown appear in the grid.
     */
    override fun onResume() {
        super.onResume()

        showPicPreview(task_id, cp_id.toString(), lastId_int)


    }

    /**
     * The pass string is split on '-' into task id, order id and cp_id. For example, "T1-O9-3"
     * gives task_id "T1", dtOrderID "O9" and cp_id 3. The third part must parse as an Int, or
     * toInt() throws.
     */
    private fun parse_pass_str(strs: String) {
        var strss = strs.split('-')
        task_id =  strss[0]
        dtOrderID = strss[1]
        cp_id = strss[2].toInt()
        lookup_his_data(task_id, cp_id)

    }

    /**
     * 查询此 cp_id 的历史记录并更新界面
     */
    private fun lookup_his_data(task_id: String, cp_id: Int) {

        Log.i("mao","lookup_his_data，进来了")

        // Both reads run on the io thread, and the UI is updated in onNext on the main thread. A
        // null record means this cp_id has no saved entry yet.
        Observable.create { subscriber: Subscriber<in TaskInfoData> ->
            try {
                //查找上一个楼层信息
                // Floor of the previous cp_id. It is read on the io thread before the record, so
                // onNext has it as the default floor for a company with no record yet.
                lastFloor = TaskDataManager.getInstance().exportLastCpidFloor((cp_id-1).toString())
                var record = TaskDataManager.getInstance().database.getDao().getTaskInfoData(task_id+"-"+cp_id, cp_id)
                subscriber.onNext(record)            //查询此cpid是否已经存在，不存在就是新的
                Log.i("mao", "try，进来了-"+task_id+"-"+cp_id+"-"+record)
            } catch (e: Exception) {
                subscriber.onError(e)
                Log.i("mao", "err，进来了")
            }
        }.subscribeOn( Schedulers.io())
            .observeOn( AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<TaskInfoData?>() {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                }

                //查询历史记录
                override fun onNext(t: TaskInfoData?) {
                    //更新标题，描述，UI按钮等
                    if (cp_id == 0) {           //楼宇
                        Log.i("mao", "楼栋，进来了")
                        findViewById<LinearLayout>(R.id.floor_select).visibility = View.GONE
                        findViewById<TextView>(R.id.title_pic).text = "1 请拍摄楼栋信息"
                        findViewById<TextView>(R.id.describe).text = "拍摄楼栋名称、外貌、所有水牌。"
                        findViewById<LinearLayout>(R.id.part_cp_state).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.taskTitle).text = "楼栋"
                    } else {                    //公司
                        Log.i("mao", "公司，进来了")
                        findViewById<LinearLayout>(R.id.floor_select).visibility = View.VISIBLE
                        if(t == null) {
                            findViewById<EditText>(R.id.floor_value).setText(lastFloor.toString())
                        }else{
                            findViewById<EditText>(R.id.floor_value).setText(t.floorNum.toString())
                        }
                        findViewById<TextView>(R.id.title_pic).text = "2 请拍摄公司照片"
                        findViewById<TextView>(R.id.describe).text = "拍摄公司名称、公司户号、地址。"
                        findViewById<LinearLayout>(R.id.part_cp_state).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.GONE
                        findViewById<TextView>(R.id.taskTitle).text = "公司"
                    }
                    // A saved record restores the remark, the state toggle and the floor. Checking
                    // a toggle here may also fire the stateChoose listener set up in initView.
                    if (t != null) {


                        Log.i("mao", "查询为空，进来了")
                        findViewById<EditText>(R.id.remarkEdit).setText(t.comment2)


                        if (t.comment1 == getString(R.string.state_1)) {
                            findViewById<LabelToggle>(R.id.stateOpen).isChecked = true
                            findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.VISIBLE
                        }else if (t.comment1 == getString(R.string.state_2)) {
                            findViewById<LabelToggle>(R.id.stateClosed).isChecked = true
                            findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.VISIBLE
                        }else Log.i("mao", "初始化按钮有问题。")
                        findViewById<EditText>(R.id.floor_value).setText(t.floorNum.toString())

                    }
                    Log.i("mao", "走了")
                }
            })



    }

    /**
     * 询问是否确定不存在的点击事件
     */
    private fun showConfirmDialog(intId: Int, stateIndex: Int) {
        MessageDialog.Builder(this)
                // 标题可以不用填写
                .setTitle("请仔细确认")
                // 内容必须要填写
                .setMessage(getString(R.string.not_exist))
                // 取消按钮文本
                .setCancel("我再找找")
                // 确定按钮文本
                .setConfirm("确实不存在")
                .setListener(object : MessageDialog.OnListener {

                    override fun onConfirm(dialog: BaseDialog?) {
                        stateChoose.check(intId)
                        findViewById<LinearLayout>(R.id.part_cp_pic).visibility = View.GONE     //不存在就隐藏

                        lastId = intId

                        lastId_int = stateIndex

                        showPicPreview(task_id, cp_id.toString(), lastId_int)
                        dialog!!.dismiss()
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                       if(lastId !=0) stateChoose.check(lastId)

                        dialog!!.dismiss()
                    }
                })
                .show()
    }


    /**
     * 插入表数据
     */
    fun insertTaskInfoDB(taskInfoData: TaskInfoData) {
        // Observable.just(1) only serves to move the DAO insert onto an io thread. No result or
        // error is reported back to the screen.
        Observable.just(1).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).subscribe {
                    TaskDataManager.getInstance().database.getDao().insert(taskInfoData)
            }

    }

    /**
     * 按状态展示拍摄的图片
     */
    fun showPicPreview(taskID: String, cp_id: String, state_info: Int) {
        Observable.create { subscriber: Subscriber<in List<TaskData>> ->
            try {
                Log.i("mao","state_info-"+state_info)
                subscriber.onNext(TaskDataManager.getInstance().exportBuildingPicInfo(taskID, cp_id, state_info))

            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<List<TaskData>>() {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable?) {
                        e?.printStackTrace()
                    }

                    override fun onNext(traceInfo: List<TaskData>?) {
                        waitDialog.show()
                        //初始化GridLayout
                        val layoutManager = GridLayoutManager(this@CompanyRecordActivity, 3)
                        findViewById<RecyclerView>(R.id.pic_grid).setLayoutManager(layoutManager)
                        val adapter = RecyclerAdapter(traceInfo!!.toMutableList())
                        findViewById<RecyclerView>(R.id.pic_grid).setAdapter(adapter)
                        waitDialog.dismiss()

                    }

                })

    }
    companion object {
        private const val INTENT_TEMP = "intent_temp"
        /**
         * Packs the dash-separated pass string into the intent under INTENT_TEMP, where
         * info_pass_str reads it back.
         */
        fun start(context: Context, pass_info_str: String) {
            val intent = Intent(context, CompanyRecordActivity::class.java)
            intent.putExtra(INTENT_TEMP, pass_info_str)
            context.startActivity(intent)
        }
    }

}
