/*
 * Shows one status tab of the user's tasks in a pull-to-refresh list and opens a task's detail
 * page on tap. A status index kept in the fragment arguments picks the order status placed in one
 * shared JSON request body. requestAllTaskList posts that body to the road or POI endpoint
 * according to Constants.taskType, and each successful answer replaces the whole adapter list and
 * updates the no-more-data state. The list is fetched in initData, on every onResume, on pull to
 * refresh, on load more and from the adapter's callback.
 */
package com.eltaza.crowdsourcing.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eltaza.base.BaseAdapter
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.app.TitleBarFragment
import com.eltaza.crowdsourcing.http.api.PoiTaskListRequestApi
import com.eltaza.crowdsourcing.http.api.TaskListRequestApi
import com.eltaza.crowdsourcing.other.Constants
import com.eltaza.crowdsourcing.other.LoginUserInfo
import com.eltaza.crowdsourcing.ui.activity.TaskDetailActivity
import com.eltaza.crowdsourcing.ui.adapter.TaskListAdapter
import com.eltaza.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.body.JsonBody
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.tencent.bugly.crashreport.BuglyLog
import org.json.JSONObject

/**
 * 任务列表
 */
class TaskListFragment : TitleBarFragment<AppActivity>(), OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener {

    companion object {
        /**
         * The status index is stored in the arguments Bundle through the position setter, not
         * passed to a constructor.
         */
        fun newInstance(position: Int): TaskListFragment {
            val fragment = TaskListFragment()

            fragment.position = position
            return fragment
        }
    }

    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_status_refresh) }

    private val recyclerView: WrapRecyclerView? by lazy { findViewById(R.id.rv_status_list) }

    private var adapter: TaskListAdapter? = null

    // 根据传递过来的状态参数；存在 arguments 里，系统重建的页面也保留它
    var position: Int
        get() = arguments?.getInt("position") ?: 0
        set(value) {
            arguments = Bundle().apply { putInt("position", value) }
        }

    /**
     * Built once on first use, so position must be set before anything reads it; later changes to
     * position are not seen and every request sends the same status.
     */
    val json by lazy {
        JSONObject().apply {
            put("openId", LoginUserInfo.userInfo?.id)
            // Positions 0 to 4 each map to one order status code; any other position puts null as
            // the status.
            put("orderStatus", when (position) {
                0 -> 39
                1 -> 40
                2 -> 50
                3 -> 60
                4 -> 70
                else -> null
            })
            // Each call asks for page 1 with 10 items; loading more grows pageSize by 10.
            put("pageNum", 1)
            put("pageSize", 10)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.task_list_fragment
    }

    override fun initView() {
        // getAttachActivity()!! throws if the fragment is not attached when initView runs. The
        // lambda given to the adapter reloads the list with the current request body.
        adapter = TaskListAdapter(getAttachActivity()!!) {
            Log.d("MJNTEST", "任务 释放 回调刷新")
            requestAllTaskList()
        }.apply {
            setOnItemClickListener(this@TaskListFragment)
        }
        recyclerView?.adapter =adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }
    private fun requestAllTaskList() {
        // Any taskType other than "road" goes to the POI endpoint; both endpoints get the same
        // body.
        if (Constants.taskType == "road") {
            requestTaskList(json.toString())
        } else {
            requestPoiTaskList(json.toString())
        }
    }

    override fun initData() {
            requestAllTaskList()
    }

    private fun requestTaskList(requestJson: String) {
        EasyHttp.post(this)
            .api(TaskListRequestApi())
            .body(JsonBody(requestJson))
            .request(object : OnHttpListener<TaskListRequestApi.TaskList>{

                // A null result, success false or null data each log to Bugly and return, leaving
                // the list and the no-more-data state as they were.
                override fun onSucceed(result: TaskListRequestApi.TaskList?) {
                    if (result == null) {
                        BuglyLog.e("requestTaskList", "返回空")
                        return
                    }
                    if (result.success == false) {
                        BuglyLog.e("requestTaskList", result.desc)
                        return
                    }
                    if (result.data == null) {
                        BuglyLog.e("requestTaskList", result.errTrace)
                        return
                    }
                    // setData replaces the list rather than appending, which is why load more asks
                    // for a larger page instead of the next page.
                    adapter?.setData(result.data?.toMutableList())
                    // Passes the exact body string this request sent, so the page size compared is
                    // the one asked for even if json changed since.
                    setLastPage(result.data!!.size, requestJson)
                    Log.i("json",requestJson)
                }

                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestTaskList", "请求失败$e")
                }
            })
    }
    private fun requestPoiTaskList(requestJson: String) {
        EasyHttp.post(this)
            .api(PoiTaskListRequestApi())
            .body(JsonBody(requestJson))
            .request(object : OnHttpListener<TaskListRequestApi.TaskList>{

                // Handled the same way as the road request; POI answers are parsed into the same
                // TaskList type.
                override fun onSucceed(result: TaskListRequestApi.TaskList?) {
                    if (result == null) {
                        BuglyLog.e("requestTaskList", "返回空")
                        Log.i("Mao","POI1")
                        return
                    }
                    if (result.success == false) {
                        BuglyLog.e("requestTaskList", result.desc)
                        Log.i("Mao","POI2")
                        return
                    }
                    if (result.data == null) {
                        BuglyLog.e("requestTaskList", result.errTrace)
                        Log.i("Mao","POI3")
                        return
                    }
                    adapter?.setData(result.data!!.toMutableList())
                    setLastPage(result.data!!.size, requestJson)
                    Log.i("Mao","POI0")
                    Log.i("Mao","result-"+result.data)
                    Log.i("Mao",requestJson)
                }

                override fun onFail(e: Exception?) {
                    BuglyLog.e("requestTaskList", "请求失败$e")
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the fragment resumes, including on return from TaskDetailActivity.
        requestAllTaskList()
    }
    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        // Here position is the tapped item's index, shadowing the fragment's status property;
        // items without a pid do nothing.
        val taskInfo = adapter?.getItem(position)
        taskInfo?.pid?.let { TaskDetailActivity.start(requireContext(), it) }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // After 1000 ms the list is cleared and reloaded. finishRefresh runs right after the
        // request is sent, not when it answers. pageSize keeps any value grown by onLoadMore, so a
        // refresh asks for as many items as were last requested.
        postDelayed({
            adapter?.apply {
                clearData()
            }
            requestAllTaskList()
            this@TaskListFragment.refreshLayout?.finishRefresh()
        }, 1000)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // After 1000 ms the load-more indicator is stopped first, then one larger request is sent.
        // With 10 items shown, pageSize becomes 20. If the adapter is null, nothing is requested.
        postDelayed({
            this@TaskListFragment.refreshLayout?.finishLoadMore()
            adapter?.let {
                // The shown items and the next 10 come back as one page that replaces the list.
                json.put("pageSize", it.count + 10)
                requestAllTaskList()
            }
        }, 1000)
    }

    /** Fewer items than asked for: the last page. */
    private fun setLastPage(size: Int, requestJson: String) {
        // Example: with pageSize 20 and 14 items back, 14 < 20, so the adapter is marked last page
        // and the footer shows no more data. If exactly 20 come back, load more stays enabled.
        adapter?.setLastPage(size < JSONObject(requestJson).getInt("pageSize"))
        refreshLayout?.setNoMoreData(adapter?.isLastPage == true)
    }

}
