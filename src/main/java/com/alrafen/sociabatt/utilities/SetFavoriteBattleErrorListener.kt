/*
 * Shows the handled Volley error text as a long toast.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class SetFavoriteBattleErrorListener(private val context: Context) :
    Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {

        // The !! requires the helper to return text, because a null result throws
        // NullPointerException.
        val message: String = Helper.volleyHandlerErrors(e)!!
        Helper.showToast(context, message, Toast.LENGTH_LONG)

    }

}
