package com.eltaza.crowdsourcing.ui.fragment

import androidx.viewpager.widget.ViewPager
import com.eltaza.base.FragmentPagerAdapter
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity
import com.eltaza.crowdsourcing.app.AppFragment

/**
 * 我的任务：每个订单状态一页 TaskListFragment（状态见 TaskListFragment 的 position）
 */
class TaskAllFragment : AppFragment<AppActivity>() {

    companion object {
        fun newInstance() = TaskAllFragment()
    }

    private val titles = arrayOf("进行中", "已提交", "审核中", "已审核", "已结算")

    override fun getLayoutId(): Int {
        return R.layout.ui_task_all_fragment
    }

    override fun initView() {
        val adapter = object : FragmentPagerAdapter<TaskListFragment>(childFragmentManager) {
            override fun getPageTitle(position: Int) = titles[position]
        }
        for (position in titles.indices) {
            adapter.addFragment(TaskListFragment.newInstance(position))
        }
        findViewById<ViewPager>(R.id.vp_ui_task_all).adapter = adapter
    }
}
