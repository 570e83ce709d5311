/*
 * Shared drawing constants for route vectors: ARGB colors for recorded, unrecorded, added,
 * navigation and error-selected lines, polyline and border widths, arrow texture resource ids, and
 * polygon fill and stroke colors.
 */
package com.tencent.easyearn.newlyroute

import com.eltaza.crowdsourcing.R

object VectorConstants {
    /**
     * Hex literals with the top bit set are typed Long in Kotlin, so toInt() turns them into
     * signed ARGB Ints.
     */
    const val RECORDED_BORDER_COLOR = 0xFF8B8B8C.toInt()
    const val UNRECORD_COLOR = 0xFFFF8400.toInt()
    const val UNRECORD_BORDER_COLOR = 0xFFE66300.toInt()
    const val RECORDED_COLOR = 0xFFB9B9BA.toInt()
    const val ADDED_COLOR = 0xFF80C3FF.toInt()
    const val ADDED_BORDER_COLOR = 0xFF66A2CC.toInt()
    const val POLYLINE_WIDTH = 27f
    const val POLYLINE_BORDER_WIDTH = 1f
    const val NAVI_COLOR = 0xFF00C47A.toInt()
    const val TWOWAY_ARROW_TEXTURE = R.drawable.icon_two_way_arrow
    const val SINGLE_ARROW_TEXTURE = R.drawable.icon_single_arrow
    const val ERROR_LINK_SELECT_COLOR = 0xFFDB2423.toInt()
    const val POLYGON_COLOR = 0x19FF8400
    const val POLYGON_STROKE_COLOR = 0xFFFFFF
}
