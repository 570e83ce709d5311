package com.eltaza.crowdsourcing.cluster

import android.graphics.drawable.Drawable
import android.view.View

/**
 * 聚合 marker 的样子：优先用 getView，为空时用 getDrawAble 作背景显示个数
 */
interface ClusterRender {
    fun getDrawAble(clusterNum: Int): Drawable
    fun getView(cluster: Cluster): View?
}
