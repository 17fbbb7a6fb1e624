package com.alrafen.sociabatt.view

import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

/**
 * [ReadSingleBattleErrorListener] class is responsible for handling
 * Volley errors occurred when get battles's data
 */
class ReadSingleBattleErrorListener(val activity: NewSingleBattleActivity) : Response.ErrorListener {
    /**
     * Shows the Volley error in a snackbar whose retry action gets this listener, which is how the
     * retry reaches the activity.
     */
    override fun onErrorResponse(error: VolleyError) {
        //get error message
        val errorMsg = Helper.volleyHandlerErrors(error)
        activity.pBar?.visibility = View.GONE
        //show snack bar with the error message
        Helper.showSnackBar(activity, errorMsg, Snackbar.LENGTH_LONG, "action", activity.applicationContext.resources.getString(R.string.lbl_retry), ReadSingleBattleRetryListener(this))
    }
}
