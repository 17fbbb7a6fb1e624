package com.alrafen.sociabatt.view

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper

object SaveBattleErrorListener : Response.ErrorListener {
    /**
     * The edit screen has closed by now, so the message from volleyHandlerErrors is shown as a
     * toast through the application context.
     */
    override fun onErrorResponse(e: VolleyError) {
        Helper.showToast(AppController.context, Helper.volleyHandlerErrors(e), Toast.LENGTH_LONG)
    }
}
