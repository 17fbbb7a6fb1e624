package com.alrafen.sociabatt.utilities

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Turns taps and long presses on a RecyclerView's rows into clicks with the row's position.
 */
class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, private val clickListener: ClickListener?) :
    RecyclerView.OnItemTouchListener {

    private val gestureDetector: GestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val child = recyclerView.findChildViewUnder(e.x, e.y)
                val position = if (child != null) recyclerView.getChildAdapterPosition(child) else RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onLongClick(child, position)
                }
            }
        })

    /**
     * A tap on a row is reported and not consumed, so the row's own views still get it. Rows
     * without an adapter position (being removed) are skipped.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            val position = rv.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onClick(child, position)
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    interface ClickListener {
        fun onClick(view: View?, position: Int)

        fun onLongClick(view: View?, position: Int)
    }
}
