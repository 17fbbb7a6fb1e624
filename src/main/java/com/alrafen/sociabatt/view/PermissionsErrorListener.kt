/*
 * Handles a failed permissions request. Helper.volleyHandlerErrors turns the Volley error into a
 * message, which appears in a long snackbar on the activity held by the getAllPermissions object,
 * with the retry label as its action text.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

class PermissionsErrorListener(private val permissions: NewBattleEditActivity.getAllPermissions) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val msg = Helper.volleyHandlerErrors(error)
        // Volley errors are shown in a snackbar
        Helper.showSnackBar(permissions.activity, msg, BaseTransientBottomBar.LENGTH_LONG, "action",
                permissions.activity.applicationContext.resources.getString(R.string.lbl_retry), null)
    }
}
