/*
 * Handles a failed vote-list request for one page: it logs the error, turns it into a message
 * through Helper, and, only while the fragment is attached, shows a long snackbar whose retry
 * action reloads that same page.
 */
package com.alrafen.sociabatt.fragments

import android.util.Log
import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

internal class VoteTwoListErrorListener(val fragment: VoteTwoListFragment, val page: Int) : Response.ErrorListener {

    public override fun onErrorResponse(error: VolleyError) {
        Log.e(TAG, " Error: " + error.message)
        val errorMsg:String? = Helper.volleyHandlerErrors(error)
        if (fragment.isAdded){
            fragment.activity?.let {
                Helper.showSnackBar(it,errorMsg,Snackbar.LENGTH_LONG,"action",
                        fragment.requireActivity().resources.getString(R.string.lbl_retry), VoteTwoListRetryListener(
                        this,
                        errorMsg
                )
                )
            }
        }
        // Hidden even when the fragment is detached, so the spinner shown by loadVoteTwoList does
        // not stay up.
        fragment.pBar?.visibility = View.GONE
    }

    companion object {
        private const val TAG = "VoteTwoFragement"
    }

}
