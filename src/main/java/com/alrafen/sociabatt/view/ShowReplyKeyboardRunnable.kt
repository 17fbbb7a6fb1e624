/*
 * Asks the input method service to show the soft keyboard for the reply input; does nothing if the
 * service is unavailable.
 */
package com.alrafen.sociabatt.view

import android.content.Context
import android.view.inputmethod.InputMethodManager

internal class ShowReplyKeyboardRunnable(val outer: ReplyCommentListener) :
    Runnable {
    override fun run() {
        val mgr = outer.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        mgr?.showSoftInput(outer.activity.replyToInput, 0)
    }
}
