package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.utilities.Helper

object SaveBattleErrorListener : Response.ErrorListener {
    /**
     * The message from volleyHandlerErrors is not used, and nothing is shown to the user.
     */
    override fun onErrorResponse(e: VolleyError) {
        Helper.volleyHandlerErrors(e)
    }
}
