/*
 * When a Volley request fails, turns the error into a message with Helper.volleyHandlerErrors and
 * shows it in a long snackbar, with the empty SnackBarActionListener as its action listener.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.utilities.Helper
import com.google.android.material.snackbar.Snackbar

internal class CountriesErrorListener(private val outer: EditUserProfileActivity.getAllCountries) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val mMsg = Helper.volleyHandlerErrors(error)
        Helper.showSnackBar(outer.activity, mMsg, Snackbar.LENGTH_LONG, "action", "", SnackBarActionListener)
    }
}
