/*
 * Decodes the received image file, stores ImageUtil's string form of it in uploadImage[0] for the
 * caller, then deletes that file and actualImage.
 */
package com.alrafen.sociabatt.view

import android.graphics.BitmapFactory
import com.alrafen.sociabatt.utilities.ImageUtil
import io.reactivex.functions.Consumer
import java.io.File

class ImageEncodingConsumer(private val uploadImage: Array<String>, private val actualImage: File) : Consumer<File> {
    override fun accept(file: File) {
        val path: String? = file.getPath()
        uploadImage[0] = ImageUtil.getStringImage(BitmapFactory.decodeFile(path))
        file.delete()
        actualImage.delete()
    }
}
