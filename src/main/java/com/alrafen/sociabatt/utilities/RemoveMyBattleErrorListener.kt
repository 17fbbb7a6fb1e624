/*
 * Shows the handled Volley error text as a long toast.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class RemoveMyBattleErrorListener(private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError?) {
        // This stays null when Volley passes no error, and the toast is still shown with that null
        // text.
        var error: String? = null
        if (e != null) {
            error = Helper.volleyHandlerErrors(e)
        }
        Helper.showToast(context, error, Toast.LENGTH_LONG)
    }

}
