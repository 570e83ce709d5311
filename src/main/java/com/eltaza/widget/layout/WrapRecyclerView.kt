package com.eltaza.widget.layout

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView，布局未指定 LayoutManager 时按纵向列表排列
 */
class WrapRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        if (layoutManager == null) layoutManager = LinearLayoutManager(context)
    }
}
