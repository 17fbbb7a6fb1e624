/*
 * Shows a failed topics request as a long snackbar with Helper's text for the Volley error (null
 * if none) and a retry-labelled action whose handler does nothing.
 */
package com.alrafen.sociabatt.utilities

import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R

class TopicsErrorListener(private val activity: AppCompatActivity) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        val error_text = if (error != null) Helper!!.volleyHandlerErrors(error) else null
        Helper!!.showSnackBar(activity, error_text, Snackbar.LENGTH_LONG, "action", activity.resources.getString(R.string.lbl_retry), RetryClickListener)
    }
}
