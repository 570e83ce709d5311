/*
 * Shared drawing constants for map overlays: z-order levels, ARGB colours, a line width and
 * references to the arrow texture. NaviDrawer reads NAVI_ZINDEX from here.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.graphics.Color;

import com.eltaza.crowdsourcing.R;

public class PolyLineColors {


    /**
     * A higher z-index draws on top: polygons lowest, then the navigation route, ordinary
     * polylines, markers, the selected marker and, highest, the current-location marker.
     */
    public static final int POLYGON_ZINDEX = 0;
    public static final int NAVI_ZINDEX = 1;
    public static final int POLYLINE_ZINDEX = 2;
    public static final int MARKER_ZINDEX = 3;
    public static final int MARKER_SELECTED_ZINDEX = 4;
    public static final int MARKER_CUR_LOC_ZINDEX = 5;

    /**
     * Colours are 32-bit ARGB with alpha in the top byte, so the 0x33 fill is mostly transparent
     * while the 0xFF values are fully opaque.
     */
    public static final int POLYGON_COLOR = 0x337DBBFF;
    public static final int POLYGON_STROKE_COLOR = 0xFF0079FF;
    public static final float POLYLINE_WIDTH = 20;


    public static final String ARROW_TEXTURE_NAME = "ic_arrow_texture.png";

    public static final int RECORDING_COLOR = 0xFFF80000;

    public static final int ADDED_COLOR = 0xFFAD27DF;
    public static final int ERROR_LINK_SELECT_COLOR = 0xFFDB2423;
    public static final int BLOCK_CREATE_COLOR = 0xFF469EFC;
    public static final int BLOCK_UPDATE_COLOR = 0xFFF96E40;

    public static final int[] UNRECORD_COLORS = new int[]{2, 2};
    public static final int[] RECORDED_COLORS = new int[]{Color.TRANSPARENT, Color.TRANSPARENT};

    public static final int[] INDEX = new int[]{0, 0};

    public static final int ARROW_TEXTURE = R.drawable.ic_arrow_texture;
}
