/*
 * Logs a warning under ChatActivity.TAG, with the exception's stack trace attached, whenever the
 * task this listener is attached to fails.
 */
package com.alrafen.sociabatt.view

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class AddFailureListener internal constructor() : OnFailureListener {
    fun onFailure1(e: Exception) {
        Log.w(ChatActivity.TAG, "Error adding document", e)
    }

    override fun onFailure(e: Exception) {
        Log.w(ChatActivity.TAG, "Error adding document", e)
    }
}
