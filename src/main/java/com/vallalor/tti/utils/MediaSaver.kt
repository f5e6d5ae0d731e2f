/*
 * Saves bitmaps into the shared picture collection and turns files into content URIs through the
 * app's FileProvider. saveBitmap names each image by the current time in milliseconds. On Android
 * 10 and later it writes through a pending MediaStore entry under Pictures/<folderName>. On older
 * versions, and only with storage permission, it writes a file into a folder at the external
 * storage root and then registers that path with MediaStore. Both branches encode with writePng,
 * and a failed write removes whatever was created.
 */
package com.vallalor.tti.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object MediaSaver {

    /**
     * Columns shared by both save branches; the time added is in seconds since the epoch.
     */
    private fun createImageValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        return values
    }

    /**
     * A null path does nothing and errors are swallowed, so the caller gets no sign of failure.
     */
    @JvmStatic
    fun deleteFile(path: String?) {
        path?.let {
            val file = File(path)
            try {
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The authority string must match a FileProvider declared for the app, or getUriForFile
     * throws.
     */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri = FileProvider.getUriForFile(context,
            "com.obrenia.phoneworks", file)

    @JvmStatic
    fun getUriForPath(context: Context, path: String) = getUriForFile(context, File(path))

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, context: Context, folderName: String) {
        val fileName = "${System.currentTimeMillis()}.jpeg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = createImageValues()
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$folderName")
            // The entry stays pending, hidden from other apps, until the data is written, and is
            // published afterwards by clearing the flag, or removed when the write fails.
            values.put(MediaStore.Images.Media.IS_PENDING, true)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            // insert can return null, and then nothing is written.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                if (writePng(bitmap, context.contentResolver.openOutputStream(uri))) {
                    values.put(MediaStore.Images.Media.IS_PENDING, false)
                    context.contentResolver.update(uri, values, null, null)
                } else {
                    context.contentResolver.delete(uri, null, null)
                }
            }
        } else if (PermissionHelper.hasPermissions(context, PermissionType.STORAGE)) {
            val file = File("${Environment.getExternalStorageDirectory()}${File.separator}$folderName")
            if (file.exists().not()) {
                file.mkdirs()
            }
            val image = File(file, fileName)
            if (writePng(bitmap, FileOutputStream(image))) {
                val values = createImageValues()
                values.put(MediaStore.Images.Media.DATA, image.absolutePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                image.delete()
            }
        }
    }

    /**
     * Returns whether the PNG was written. A null stream is skipped and counts as a failure; the
     * stream is closed whether or not the write succeeds.
     */
    private fun writePng(bitmap: Bitmap, stream: OutputStream?): Boolean {
        stream?.let {
            try {
                return stream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

}
