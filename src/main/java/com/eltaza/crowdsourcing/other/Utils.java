/*
 * Static helpers that forward file writing to FileIOUtils and double-click detection to
 * DoubleClickHelper, returning their results unchanged.
 */
package com.eltaza.crowdsourcing.other;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;

public final class Utils {

    public static boolean writeToFile(File file, byte[] data) {
        return FileIOUtils.writeFileFromBytesByStream(file, data);
    }

    /** 与上次点击相隔过短 */
    public static boolean isFastDoubleClick() {
        return DoubleClickHelper.INSTANCE.isOnDoubleClick();
    }
}
