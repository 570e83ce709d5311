/*
 * Decodes image bytes with size sampling, reads dimensions without decoding pixels, and
 * recompresses oversized files in place.
 */
package com.eltaza.crowdsourcing.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.ImageUtils;

import java.io.File;

/**
 * 图片解码与压缩；图片字节不加密，"解密"即原样
 */
public final class ImageUtil {

    /** 按 reqWidth × reqHeight 采样解码，解不出时为 null */
    public static Bitmap decryptDecodeBitmap(byte[] data, int reqWidth, int reqHeight) {
        return ImageUtils.getBitmap(data, 0, reqWidth, reqHeight);
    }

    public static Size getBitmapSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated. Undecodable data leaves width and
        // height at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /** 就地重压图片文件，使其不超过 targetSize 字节 */
    public static void compressBmpFileToTargetSize(File file, long targetSize) {
        // Files already within the limit are not decoded or rewritten.
        if (file.length() <= targetSize) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            // The true argument recycles the bitmap after compression. A file that can't be
            // decoded stays as it is.
            FileIOUtils.writeFileFromBytesByStream(file, ImageUtils.compressByQuality(bitmap, targetSize, true));
        }
    }
}
