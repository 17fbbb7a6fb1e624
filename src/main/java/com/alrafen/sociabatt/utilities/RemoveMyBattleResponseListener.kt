/*
 * Reads the error flag of a JSON response and picks either a deleted-battle message or an error
 * message. It passes the raw response to the callback and then shows the message in a long
 * snackbar. The snackbar's retry label runs no code. A body that is not JSON skips the callback
 * and shows the error message instead.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

class RemoveMyBattleResponseListener(private val context: Context, private val callback: VolleyCallback) : Response.Listener<String> {
    override fun onResponse(response: String) {

        try{

            val jsonObject = JSONObject(response)
            val error: Boolean = jsonObject.getBoolean("error")

            var message: String

            if(!error){
                //No error occurred show success message
                message = context.resources.getString(R.string.msg_deleted_battle)
            }else{
                //If error occurred
                message = context.resources.getString(R.string.msg_error_occurred)
            }

            // This runs before the snackbar and whatever the flag is, so the callback sees failed
            // deletions too.
            callback.onSuccess(response)

            // The context must be an Activity. Otherwise the cast throws ClassCastException, which
            // the JSONException catch does not handle.
            Helper.showSnackBar(context as Activity, message, Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), RemoveMyBattleClickListener)

        }catch (e: JSONException){
            e.printStackTrace()
            Helper.showSnackBar(context as Activity, context.resources.getString(R.string.msg_error_occurred), Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), RemoveMyBattleClickListener)
        }
    }

}
