/*
 * Handles the profile dialog's button press: it takes the text typed into the dialog's input field
 * as the email and queues a non-cached CheckPasswordEmailRequest to the user-profile URL, with
 * this listener's own response and error listeners attached.
 */
package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController

class SubmitProfileFormListener(val activity: EditUserProfileActivity) : MaterialDialog.SingleButtonCallback {
    override
    fun onClick(dialog: MaterialDialog, which: DialogAction) {
        val email = dialog.getInputEditText()?.text.toString()
        val profileUpdateRequest = CheckPasswordEmailRequest(this,email,1,AppConfig.URL_USERPROFILE, SubmitProfileResponseListener(this),SubmitProfileErrorListener(this))
        profileUpdateRequest.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(profileUpdateRequest, "req_load_profile")
    }
}
