/*
 * Turns a Volley failure of the profile submit into a message through Helper.volleyHandlerErrors
 * and shows it in a long snackbar. Its retry action uses SubmitProfileEmptyClickListener, so
 * tapping it does nothing beyond dismissing the snackbar.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper
import com.google.android.material.snackbar.Snackbar

class SubmitProfileErrorListener(private val clickListener: SubmitProfileFormListener)
    : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {

        val messageError = Helper.volleyHandlerErrors(error)

        Helper.showSnackBar(clickListener.activity, messageError, Snackbar.LENGTH_LONG,
                "action", clickListener.activity.applicationContext
                .resources.getString(R.string.lbl_retry),
                SubmitProfileEmptyClickListener)
    }
}
