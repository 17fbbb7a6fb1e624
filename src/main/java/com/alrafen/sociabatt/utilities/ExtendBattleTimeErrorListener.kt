/*
 * Turns a Volley error into text with Helper.volleyHandlerErrors and shows it as a long toast,
 * passing the text on with no null check.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class ExtendBattleTimeErrorListener(private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val message = Helper.volleyHandlerErrors(error)
        Helper.showToast(context, message, Toast.LENGTH_LONG)
    }
}
