package com.alrafen.sociabatt.utilities

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Fresco's progress image: a ring in the middle of the view that fills clockwise as the image
 * loads. Fresco reports progress as the level (0..10000); nothing is drawn at 0 or when complete.
 */
class CircleProgressBarDrawable : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private var progressLevel = 0
    private var drawableAlpha = 255

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onLevelChange(level: Int): Boolean {
        progressLevel = level
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        if (progressLevel <= 0 || progressLevel >= MAX_LEVEL) {
            return
        }
        val bounds = bounds
        val radius = Math.min(bounds.width(), bounds.height()) / 8f
        if (radius <= 0f) {
            return
        }
        val strokeWidth = radius / 4f
        paint.strokeWidth = strokeWidth
        oval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius)

        setPaintColor(BACKGROUND_COLOR)
        canvas.drawArc(oval, 0f, 360f, false, paint)
        setPaintColor(PROGRESS_COLOR)
        canvas.drawArc(oval, -90f, 360f * progressLevel / MAX_LEVEL, false, paint)
    }

    /**
     * Setting a colour also sets the paint's alpha, so the drawable's alpha is applied after it.
     */
    private fun setPaintColor(color: Int) {
        paint.color = color
        paint.alpha = Color.alpha(color) * drawableAlpha / 255
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    companion object {
        private const val MAX_LEVEL = 10000
        private val BACKGROUND_COLOR = Color.argb(80, 0, 0, 0)
        private val PROGRESS_COLOR = Color.rgb(229, 57, 53)
    }
}
