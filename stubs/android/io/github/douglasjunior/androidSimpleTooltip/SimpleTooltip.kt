// Replacement for the simple tooltip library, which no registry serves here: a small PopupWindow that shows
// the text (in the given content layout, or a plain TextView) next to the anchor view, on the side the gravity
// names, and closes on an outside touch. Arrow, overlay and highlight shape are accepted but not drawn.
package io.github.douglasjunior.androidSimpleTooltip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class SimpleTooltip private constructor(private val builder: Builder) {

    private var popup: PopupWindow? = null

    fun show() {
        // With no anchor view this returns and shows nothing. The real Builder.build() throws when
        // no anchor view was given.
        val anchor = builder.anchorView ?: return
        val context = builder.context ?: anchor.context
        val content: View
        val textView: TextView
        if (builder.contentLayout != 0) {
            content = LayoutInflater.from(context).inflate(builder.contentLayout, null, false)
            textView = content.findViewById<TextView>(builder.textViewId) ?: (content as TextView)
        } else {
            textView = TextView(context)
            content = textView
        }
        if (builder.textRes != 0) textView.setText(builder.textRes)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.isOutsideTouchable = true
        // The real library's animated tooltip keeps moving back and forth by a padding. This one
        // only gets the toast window animation when it opens and closes.
        if (builder.animated) window.animationStyle = android.R.style.Animation_Toast
        content.setOnClickListener { window.dismiss() }
        popup = window
        anchor.post {
            if (anchor.windowToken == null) return@post
            val width = content.measuredWidth
            val height = content.measuredHeight
            val centerX = (anchor.width - width) / 2
            val centerY = -(anchor.height + height) / 2
            when (builder.gravity) {
                Gravity.TOP -> window.showAsDropDown(anchor, centerX, -(anchor.height + height))
                Gravity.START, Gravity.LEFT -> window.showAsDropDown(anchor, -width, centerY)
                Gravity.END, Gravity.RIGHT -> window.showAsDropDown(anchor, anchor.width, centerY)
                else -> window.showAsDropDown(anchor, centerX, 0)
            }
        }
    }

    fun dismiss() {
        popup?.dismiss()
    }

    class Builder(internal val context: Context?) {
        internal var anchorView: View? = null
        internal var textRes: Int = 0
        internal var gravity: Int = Gravity.BOTTOM
        internal var animated: Boolean = false
        internal var contentLayout: Int = 0
        internal var textViewId: Int = 0

        fun anchorView(anchorView: View?): Builder = apply { this.anchorView = anchorView }

        fun text(textRes: Int): Builder = apply { this.textRes = textRes }

        fun gravity(gravity: Int): Builder = apply { this.gravity = gravity }

        fun showArrow(showArrow: Boolean): Builder = this

        fun animated(animated: Boolean): Builder = apply { this.animated = animated }

        fun transparentOverlay(transparentOverlay: Boolean): Builder = this

        fun highlightShape(highlightShape: Int): Builder = this

        fun contentView(contentLayout: Int, textViewId: Int): Builder = apply {
            this.contentLayout = contentLayout
            this.textViewId = textViewId
        }

        fun build(): SimpleTooltip = SimpleTooltip(this)
    }
}
