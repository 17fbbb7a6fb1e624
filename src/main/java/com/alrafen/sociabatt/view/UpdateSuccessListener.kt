/*
 * Receives Void Task success callbacks; the result value goes unused.
 */
package com.alrafen.sociabatt.view

import com.google.android.gms.tasks.OnSuccessListener

internal object UpdateSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        DocumentAddedLogger
    }
}
