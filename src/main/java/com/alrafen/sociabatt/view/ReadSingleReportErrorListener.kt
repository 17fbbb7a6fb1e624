/*
 * Handles a failed single-report read. It turns the Volley error into a message, shows it in a
 * long snackbar with a retry action, and dismisses the activity's loading spinner.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

internal class ReadSingleReportErrorListener(val activity: SingleReportItemActivity) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val errorMsg = Helper.volleyHandlerErrors(error)
        // Passing this listener to the retry action lets it reach the activity's extras again.
        Helper.showSnackBar(
            activity,
            errorMsg,
            Snackbar.LENGTH_LONG,
            "action",
            activity.applicationContext.resources.getString(R.string.lbl_retry),
            ReadSingleReportRetryListener(this)
        )

        activity.pDialog!!.dismiss()
    }
}
