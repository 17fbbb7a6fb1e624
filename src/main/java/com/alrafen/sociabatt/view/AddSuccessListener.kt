/*
 * Handles a successful task that has no result value by referencing DocumentAddedLogger; the Void
 * result is ignored.
 */
package com.alrafen.sociabatt.view

import com.google.android.gms.tasks.OnSuccessListener

internal object AddSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(voidResult: Void?) {
        DocumentAddedLogger
    }
}
