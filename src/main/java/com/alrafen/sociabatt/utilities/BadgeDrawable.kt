/*
 * Draws a red circular count badge with white centred text near the top-right of its bounds.
 * setCount stores the text, hides the badge when the text is "0" and invalidates. Draw then parses
 * the text as an integer, enlarges the circle and shows "50+" when the count is above 50. Alpha
 * and colour filters are ignored.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.alrafen.sociabatt.R

class BadgeDrawable(context: Context) : Drawable() {

    private var mCount: String = ""

    /**
     * Starts false, so draw never parses the empty initial count.
     */
    private var mWillDraw: Boolean = false

    private val mTxtRect = Rect()

    private val mBadgePaint1: Paint
    private val mTextPaint: Paint

    init {
        val textSize = context.resources.getDimension(R.dimen.text_size_very_small)
        val mBadgePaint = Paint()
        mBadgePaint.color = ContextCompat.getColor(context, R.color.main_red)
        mBadgePaint.isAntiAlias = true
        mBadgePaint.style = Paint.Style.FILL

        mBadgePaint1 = Paint()
        mBadgePaint1.color = ContextCompat.getColor(context.applicationContext, R.color.main_red)
        mBadgePaint1.isAntiAlias = true
        mBadgePaint1.style = Paint.Style.FILL

        mTextPaint = Paint()
        mTextPaint.color = Color.WHITE
        mTextPaint.typeface = Typeface.DEFAULT
        mTextPaint.textSize = textSize
        mTextPaint.isAntiAlias = true
        mTextPaint.textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        if (!mWillDraw) {
            return
        }
        val bounds = bounds
        val width = bounds.right.toFloat() - bounds.left.toFloat()
        val height = bounds.bottom.toFloat() - bounds.top.toFloat()


        // Example for 48x48 bounds: radius is 48/2/2 = 12, centerX is 48-12-1+5 = 40 and centerY
        // is 12-5 = 7, so the circle drawn below can extend past the top and right of the bounds.
        val radius = (Math.max(width, height) / 2 / 2.toFloat()).toDouble()
        val centerX = width - radius.toFloat() - 1 + 5f
        val centerY = radius.toFloat() - 5f
        // Counts above 50 get a circle 3 px larger to fit "50+"; in the example above, 15.5
        // becomes 18.5.
        if (mCount.toInt() > 50) {
            canvas.drawCircle(centerX, centerY, (radius + 6.5).toFloat(), mBadgePaint1)
        } else {
            canvas.drawCircle(centerX, centerY, (radius + 3.5).toFloat(), mBadgePaint1)
        }
        //Draw the badge count.
        mTextPaint.getTextBounds(mCount, 0, mCount.length, mTxtRect)
        val textHeight = mTxtRect.bottom.toFloat() - mTxtRect.top.toFloat()
        // The centre-aligned paint handles x; putting the baseline half the text height below
        // centerY centres the glyphs vertically.
        val textY = centerY + textHeight / 2f
        if (mCount.toInt() > 50) {
            canvas.drawText("50+", centerX, textY, mTextPaint)
        } else {
            canvas.drawText(mCount, centerX, textY, mTextPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(cf: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    fun setCount(count: String) {
        mCount = count

        // Only draw a badge if the count isn't 0
        mWillDraw = !count.equals("0", ignoreCase = true)
        // Asks the host to redraw with the new count.
        invalidateSelf()
    }
}
