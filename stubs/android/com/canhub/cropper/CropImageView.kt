// Replacement for the cropper's image view (the served cropper lacks the API the app calls, see CropImage):
// shows the picture and draws the crop frame (the centred part of the requested aspect ratio, or the whole
// picture) with rule-of-thirds guidelines. Its Guidelines and CropShape options are the ones the app passes.
package com.canhub.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView

class CropImageView(context: Context) : ImageView(context) {

    enum class Guidelines { ON }

    enum class CropShape { RECTANGLE }

    internal var guidelines: Guidelines = Guidelines.ON
    internal var requestedWidth = 0
    internal var requestedHeight = 0

    private var bitmap: Bitmap? = null
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3f
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(170, 255, 255, 255)
        strokeWidth = 1f
    }

    init {
        scaleType = ScaleType.FIT_CENTER
        adjustViewBounds = false
        setBackgroundColor(Color.BLACK)
    }

    internal fun setPicture(picture: Bitmap) {
        bitmap = picture
        setImageBitmap(picture)
    }

    /** The part of [picture] that is kept: centred, as large as fits, with the requested aspect ratio. */
    internal fun cropRect(picture: Bitmap): Rect {
        val w = picture.width
        val h = picture.height
        if (requestedWidth <= 0 || requestedHeight <= 0) return Rect(0, 0, w, h)
        var cropW = w
        var cropH = (w.toLong() * requestedHeight / requestedWidth).toInt()
        if (cropH > h) {
            cropH = h
            cropW = (h.toLong() * requestedWidth / requestedHeight).toInt()
        }
        cropW = cropW.coerceIn(1, w)
        cropH = cropH.coerceIn(1, h)
        val left = (w - cropW) / 2
        val top = (h - cropH) / 2
        return Rect(left, top, left + cropW, top + cropH)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = bitmap ?: return
        val frame = RectF(cropRect(picture))
        imageMatrix.mapRect(frame)
        frame.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(frame, framePaint)
        if (guidelines == Guidelines.ON) {
            for (i in 1..2) {
                val x = frame.left + frame.width() * i / 3
                val y = frame.top + frame.height() * i / 3
                canvas.drawLine(x, frame.top, x, frame.bottom, guidePaint)
                canvas.drawLine(frame.left, y, frame.right, y, guidePaint)
            }
        }
    }
}
