/*
 * Logs Task failures as warnings under the chat tag. onFailure is the override the Task invokes.
 */
package com.alrafen.sociabatt.view

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

class UpdateFailureListener internal constructor() : OnFailureListener {
    fun onFailure1(e: Exception?) {
        Log.w(ChatActivity.TAG, "Error adding document", e)
    }

    override fun onFailure(p0: Exception) {
        Log.w(ChatActivity.TAG, "Error adding document", p0)
    }
}
