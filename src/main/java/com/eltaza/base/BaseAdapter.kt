/*
 * Base RecyclerView adapter whose holders inflate their own layout by id and bind themselves by
 * position. The attached RecyclerView is kept so holders can inflate against it and hand it to the
 * single item-click listener. Each holder makes itself its item view's click handler.
 */
package com.eltaza.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView 适配器基类：条目点击、按布局 id 创建的 ViewHolder
 */
abstract class BaseAdapter<VH : BaseAdapter<VH>.ViewHolder>(val context: Context) : RecyclerView.Adapter<VH>() {

    private var recyclerView: RecyclerView? = null
    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.onBindView(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun getString(id: Int): String = context.getString(id)

    /**
     * Inflates without attaching to a parent. While the adapter isn't attached, recyclerView is
     * null and the layout is inflated with no parent.
     */
    abstract inner class ViewHolder(id: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(id, recyclerView, false)), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        abstract fun onBindView(position: Int)

        override fun onClick(view: View) {
            listener?.onItemClick(recyclerView, view, bindingAdapterPosition)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int)
    }
}
