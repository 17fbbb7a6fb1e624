package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Callback that ignores errors received
 * from requesting badges from the API.
 */
internal object BadgesErrorListener : Response.ErrorListener {
    /**
     * Errors are dropped silently, so a failed badge load changes nothing.
     */
    override fun onErrorResponse(volleyError: VolleyError) {
    }
}
