/*
 * Adapter that owns its item list plus a last-page flag kept for paging callers. setData replaces
 * the contents and redraws everything, while addItem appends and notifies only the new last
 * position.
 */
package com.eltaza.crowdsourcing.app

import android.content.Context
import com.eltaza.base.BaseAdapter

/**
 * 持有数据列表的适配器
 */
abstract class AppAdapter<T>(context: Context) : BaseAdapter<AppAdapter<T>.AppViewHolder>(context) {

    private val data = ArrayList<T>()
    private var lastPage = false

    /** 是否已到最后一页 */
    val isLastPage: Boolean
        get() = lastPage

    val count: Int
        get() = data.size

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    fun setData(data: MutableList<T>?) {
        this.data.clear()
        // Items are copied into the adapter's own list, and a null list leaves it empty.
        data?.let { this.data.addAll(it) }
        notifyDataSetChanged()
    }

    fun addItem(item: T) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    fun setLastPage(last: Boolean) {
        lastPage = last
    }

    abstract inner class AppViewHolder(id: Int) : ViewHolder(id)
}
