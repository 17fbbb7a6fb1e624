package com.alrafen.sociabatt.utilities

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Image helpers for uploads: file names, the text form of an image, and saving a bitmap.
 */
object ImageUtil {

    /**
     * The display name of a content Uri, else the last path segment (also for http image URLs);
     * "" when neither is known.
     */
    fun getFileName(uri: Uri, context: Context): String {
        var result: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        result = it.getString(index)
                    }
                }
            }
        }
        if (result == null) {
            result = uri.lastPathSegment
        }
        return result ?: ""
    }

    /**
     * The upload form of an image: JPEG bytes as Base64 on one line.
     */
    fun getStringImage(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The same for an image file; null when the file cannot be decoded.
     */
    fun getStringImage(file: File): String? {
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        return getStringImage(bitmap)
    }

    /**
     * Saves the bitmap as a JPEG in the cache folder and returns its file Uri, or null when it
     * cannot be written.
     */
    fun getImageUri(context: Context, bitmap: Bitmap): Uri? {
        val file = File(context.cacheDir, "photo" + System.currentTimeMillis() + ".jpg")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Uri.fromFile(file)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
