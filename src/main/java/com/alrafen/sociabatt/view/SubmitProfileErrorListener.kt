package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

class SubmitProfileErrorListener(private val clickListener: SubmitProfileFormListener)
    : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {

        val messageError = Helper.volleyHandlerErrors(error)

        // A retry label is shown, but its listener does nothing, so the form must be submitted
        // again.
        Helper.showSnackBar(clickListener.activity, messageError, 0,
                "action", clickListener.activity.applicationContext
                .resources.getString(R.string.lbl_retry),
                SubmitProfileEmptyClickListener)
    }
}
