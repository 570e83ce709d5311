/*
 * Binds each MenuItem's text and icon into a bottom-bar cell and tracks one selected position. A
 * tap asks the listener first. Only when it returns true does the selection move and the whole
 * list rebind, so the listener can refuse a tab.
 */
package com.eltaza.crowdsourcing.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppAdapter

/**
 * 首页底部导航栏
 */
class NavigationAdapter(context: Context) : AppAdapter<NavigationAdapter.MenuItem>(context) {

    private var selectedPosition = 0
    private var listener: OnNavigationListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Every item is rebound so the previously selected cell drops its selected state.
        notifyDataSetChanged()
    }

    fun setOnNavigationListener(listener: OnNavigationListener?) {
        this.listener = listener
    }

    inner class ViewHolder : AppViewHolder(R.layout.ui_navigation_item) {

        override fun onBindView(position: Int) {
            val item = getItem(position)
            itemView.findViewById<ImageView>(R.id.iv_ui_navigation_icon).setImageDrawable(item.drawable)
            itemView.findViewById<TextView>(R.id.tv_ui_navigation_title).text = item.text
            // 选中状态带给图标的 selector
            itemView.isSelected = position == selectedPosition
            itemView.setOnClickListener {
                // Without a listener the call yields null, which is not true, so taps never change
                // the selection.
                if (listener?.onNavigationItemSelected(position) == true) {
                    setSelectedPosition(position)
                }
            }
        }
    }

    /**
     * A null drawable leaves the icon view empty.
     */
    class MenuItem(val text: String, val drawable: Drawable?)

    interface OnNavigationListener {
        fun onNavigationItemSelected(position: Int): Boolean
    }
}
