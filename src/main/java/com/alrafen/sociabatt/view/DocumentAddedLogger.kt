package com.alrafen.sociabatt.view

import android.util.Log

import com.google.firebase.firestore.DocumentReference

/**
 * Logs the ID of a newly added Firestore document under the chat tag.
 * Usable wherever a (DocumentReference) -> Unit callback is expected.
 */
internal object DocumentAddedLogger : (DocumentReference) -> Unit {
    override fun invoke(documentReference: DocumentReference) {

        Log.d(ChatActivity.TAG, "DocumentSnapshot added with ID: " + documentReference.id)
    }
}
