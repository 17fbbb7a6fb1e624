package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.alrafen.sociabatt.utilities.Helper

/**
 * Callback that contains actions done when an error is received
 * from requesting suggested people from the API.
 */
internal object SuggestedPeopleErrorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {
        // Failures go to the shared Volley error handler instead of being ignored like badge
        // errors.
        Helper.volleyHandlerErrors(volleyError)

    }
}
