/*
 * Pages through fragments in the order they were added, keeping only the current page resumed.
 * addFragment appends and tells the pager to refresh, and getItem and getCount read the same list.
 * getFragmentIndex matches a page by its exact runtime class, so subclasses don't match.
 */
package com.eltaza.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * ViewPager 的 Fragment 适配器，页面按 addFragment 的顺序排列，只有当前页处于 resumed
 */
open class FragmentPagerAdapter<F : Fragment>(manager: FragmentManager) :
    androidx.fragment.app.FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    constructor(activity: FragmentActivity) : this(activity.supportFragmentManager)

    private val fragments = ArrayList<F>()

    fun addFragment(fragment: F) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /** 该类的 Fragment 所在位置，没有时为 -1 */
    fun getFragmentIndex(clazz: Class<*>?): Int = fragments.indexOfFirst { it.javaClass == clazz }
}
