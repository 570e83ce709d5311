/*
 * Saves images into the shared Pictures directory through MediaStore, from a File, an InputStream
 * or a Bitmap. Each save first calls insertMediaImage, which picks an unused file path under
 * Pictures (plus an optional sub-folder), inserts a row for it and stores the chosen File in an
 * OutputFileTaker. The caller then opens the row's Uri, writes the bytes and calls finishPending,
 * which records the written size and broadcasts a media scan. A failure at any step is logged and
 * returned as a null Uri.
 */
package com.eltaza.crowdsourcing.other

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

const val TAG = "ImageExt"

private val ALBUM_DIR  = Environment.DIRECTORY_PICTURES

// 将文件复制到相册
fun File.copyToAlbum(context: Context, fileName: String, relativePath: String?): Uri? {
    // A missing or unreadable source returns null before any MediaStore row is created.
    if (!canRead() || !exists()) {
        Log.w(TAG, "check: read file error: $this")
        return null
    }
    return this.inputStream().use {
        it.saveToAlbum(context, fileName, relativePath)
    }
}

// 保存InputStream成图片
fun InputStream.saveToAlbum(context: Context, fileName: String, relativePath: String?): Uri? {
    val contentResolver = context.contentResolver

    val outputFileTaker = OutputFileTaker()
    // Must run before the stream is opened: it creates the target Uri and fills
    // outputFileTaker.file, which finishPending reads for the size.
    val imageUri = contentResolver.insertMediaImage(fileName, relativePath, outputFileTaker)
    if (imageUri == null) {
        Log.w(TAG, "insert: error: uri == null")
        return null
    }
    val stream = imageUri.outputStream(contentResolver) ?: return null
    stream.use { outputStream ->
        this.use { inputStream ->
            inputStream.copyTo(outputStream)
            // Runs only after copyTo has returned, so the size read from the file covers all of
            // the copied bytes.
            imageUri.finishPending(context, contentResolver, outputFileTaker.file)
        }
    }
    return imageUri
}

// 保存Bitmap成图片
fun Bitmap.saveToAlbum(
        context: Context,
        fileName: String,
        relativePath: String? = null,
        quality: Int = 75,
): Uri? {
    val contentResolver = context.contentResolver

    val outputFileTaker = OutputFileTaker()
    // As in the InputStream variant, this insert supplies both the Uri and the File used later by
    // finishPending.
    val imageUri = contentResolver.insertMediaImage(fileName, relativePath, outputFileTaker)
    if (imageUri == null) {
        Log.w(TAG, "insert: error: uri == null")
        return null
    }
    // The use block yields finishPending's Unit, which is never null, so the elvis return fires
    // only when the stream could not be opened.
    imageUri.outputStream(contentResolver)?.use {
        // The format comes from the name's extension, so quality only matters for the JPEG case.
        compress(fileName.getBitmapFormat(), quality, it)
        imageUri.finishPending(context, contentResolver, outputFileTaker.file)

    } ?: return null
    return imageUri
}

/**
 * Only FileNotFoundException becomes null here; any other exception from openOutputStream reaches
 * the caller.
 */
private fun Uri.outputStream(resolver: ContentResolver): OutputStream? {
    return try {
        resolver.openOutputStream(this)
    } catch (e: FileNotFoundException) {
        Log.e(TAG, "save: open stream error: $e")
        null
    }
}

private fun Uri.finishPending(
        context: Context,
        resolver: ContentResolver,
        outputFile: File?,
) {
    // 设置文件大小字段
    val imageValues = ContentValues()
    outputFile?.let {
        // The length is read from disk after writing; with no file, the update carries empty
        // values.
        imageValues.put(MediaStore.MediaColumns.SIZE, it.length())
    }

    resolver.update(this, imageValues, null, null)
    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, this))
}

/**
 * For example, "A.JPEG" gives JPEG, while "a.webp" or a name with no extension falls back to PNG.
 */
private fun String.getBitmapFormat(): Bitmap.CompressFormat {
    val name = lowercase()
    return when {
        name.endsWith(".png") -> Bitmap.CompressFormat.PNG
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> Bitmap.CompressFormat.JPEG
        else -> Bitmap.CompressFormat.PNG
    }
}

/**
 * A null result means the MIME_TYPE column is left unset in insertMediaImage.
 */
private fun String.getMimeType(): String? {
    val name = lowercase()
    return when {
        name.endsWith(".png") -> "image/png"
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
        name.endsWith(".webp") -> "image/webp"
        name.endsWith(".gif") -> "image/gif"
        else -> null
    }
}

// 在MediaStore中创建新项并返回其uri
private fun ContentResolver.insertMediaImage(
        fileName: String,
        relativePath: String?,
        outputFileTaker: OutputFileTaker? = null,
): Uri? {
    val imageValues = ContentValues().apply {
        fileName.getMimeType()?.let {
            put(MediaStore.MediaColumns.MIME_TYPE, it)  //文件的MIME类型
        }
        // MediaStore date columns hold seconds, so the millisecond time is divided by 1000.
        val currentTimeMillis = System.currentTimeMillis() / 1000

        put(MediaStore.MediaColumns.DATE_ADDED, currentTimeMillis)  //首次添加时间
        put(MediaStore.MediaColumns.DATE_MODIFIED, currentTimeMillis)  //最后修改时间
    }

    val relativeDirectory = if (relativePath != null) {
        File(Environment.getExternalStoragePublicDirectory(ALBUM_DIR), relativePath)
    } else {
        Environment.getExternalStoragePublicDirectory(ALBUM_DIR)
    }
    // If mkdirs fails, the method returns null and no row is inserted.
    if (!relativeDirectory.exists()) {
        val result = relativeDirectory.mkdirs()
        if (!result) {
            Log.e(TAG, "save: error: can't create Pictures directory")
            return null
        }
    }

    var outputFile = File(relativeDirectory, fileName)
    // 如果以同名文件保存，往文件名后加索引
    var index = 1
    val nameWithoutExtension = outputFile.nameWithoutExtension
    val extensionText = outputFile.extension
    // The loop looks for a free name: if "photo.jpg" and "photo(1).jpg" both exist, it tries
    // "photo(1).jpg" and then "photo(2).jpg", and stops at the first name that does not exist.
    var existingUri = queryMediaImage28(outputFile.absolutePath)
    while (existingUri != null) {
        outputFile = File(relativeDirectory, "${nameWithoutExtension}($index).${extensionText}")
        existingUri = queryMediaImage28(outputFile.absolutePath)
        index++
    }

    imageValues.apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.name)
        val filePath = outputFile.absolutePath
        Log.v(TAG, "save file: $filePath")
        put(MediaStore.MediaColumns.DATA, filePath)
    }
    outputFileTaker?.file = outputFile

    // 获取uri
    val insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    return insert(insertUri, imageValues)
}

// 根据path检查文件是否已存在，存在则返回该文件的uri
private fun ContentResolver.queryMediaImage28(imagePath: String): Uri? {
    val imageFile = File(imagePath)
    if (imageFile.canRead() && imageFile.exists()) {
        Log.v(TAG, "query: path: $imagePath exists")
        return Uri.fromFile(imageFile)
    }
    return null
}
