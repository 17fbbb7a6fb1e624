package com.alrafen.sociabatt.utilities

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Shared error listener with an empty body, so failures pass without any message.
 */
object SetGetBragStatusErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        //do nothing
    }
}
