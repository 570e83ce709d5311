/*
 * Reports the free space of the app's external files directory in whole megabytes, or -1 when
 * external storage is not mounted.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.os.Environment;
import android.os.StatFs;

import com.eltaza.crowdsourcing.other.Constants;

import java.io.File;

public  class DiskMonitor {

    private static boolean checkSdCardExists(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static long getDiskFreeSize() {
        if(checkSdCardExists()){
            File path = Constants.INSTANCE.getApplication().getExternalFilesDir(null);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free bytes are available blocks times block size, then divided by 1024 twice and
            // truncated: 1000 blocks of 4096 bytes give 4,096,000 bytes, which is 3 MB.
            long freeSize = availableBlocks * blockSize;
            return freeSize/1024/1024;
        }
        return -1;
    }
}
