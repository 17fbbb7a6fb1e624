package com.alrafen.sociabatt.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.Flowable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Shrinks an image file before upload: the image is decoded at a reduced sample size, scaled to fit
 * maxWidth x maxHeight and written as a JPEG at the given quality into the cache folder.
 */
class Compressor(context: Context) {

    private val maxWidth = 612
    private val maxHeight = 816
    private val quality = 75
    private val destinationDirectoryPath: String = context.cacheDir.path + File.separator + "images"

    /**
     * The compressed copy is named like the source and replaces an earlier copy of it.
     */
    @Throws(IOException::class)
    fun compressToFile(imageFile: File): File {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight)
        options.inJustDecodeBounds = false
        val decoded = BitmapFactory.decodeFile(imageFile.absolutePath, options)
                ?: throw IOException("Cannot decode " + imageFile.path)

        // The sample size only halves; the final fit keeps the aspect ratio.
        val ratio = Math.min(maxWidth.toFloat() / decoded.width, maxHeight.toFloat() / decoded.height)
        val scaled = if (ratio < 1f) {
            Bitmap.createScaledBitmap(decoded, Math.max(1, (decoded.width * ratio).toInt()),
                    Math.max(1, (decoded.height * ratio).toInt()), true)
        } else {
            decoded
        }

        val directory = File(destinationDirectoryPath)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val compressedFile = File(directory, imageFile.name)
        FileOutputStream(compressedFile).use {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }
        return compressedFile
    }

    /**
     * Runs compressToFile when subscribed; a failure arrives as onError.
     */
    fun compressToFileAsFlowable(imageFile: File): Flowable<File> {
        return Flowable.fromCallable { compressToFile(imageFile) }
    }

    /**
     * The largest power of two that keeps both sides at or above the target size.
     */
    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var inSampleSize = 1
        if (height > maxHeight || width > maxWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= maxHeight && halfWidth / inSampleSize >= maxWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
