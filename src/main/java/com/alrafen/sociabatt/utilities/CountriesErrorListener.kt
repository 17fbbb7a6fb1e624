/*
 * Reports a failed countries request in a long snackbar whose text comes from Helper's Volley
 * error handling, or null when Volley passes no error; its click handler does nothing.
 */
package com.alrafen.sociabatt.utilities

import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar

class CountriesErrorListener(private val activity: AppCompatActivity) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {

        val error_text = if (error != null) Helper!!.volleyHandlerErrors(error) else null
        Helper!!.showSnackBar(activity, error_text, Snackbar.LENGTH_LONG, "action", "", CountryClickListener)
    }

}
