package com.eltaza.crowdsourcing.ui.fragment

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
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
        findViewById<ViewPager>(R.id.vp_ui_task_all).adapter =
            object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = titles.size
                override fun getItem(position: Int) = TaskListFragment.newInstance(position)
                override fun getPageTitle(position: Int) = titles[position]
            }
    }
}
