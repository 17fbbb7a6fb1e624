/*
 * Sends a user report to the server as a form POST and tells the user the outcome with a toast.
 * The background thread only reads the six strings from the first AsyncTaskParams, builds the
 * request and enqueues it on AppController's shared Volley queue. The task therefore ends before
 * the network call, and the listeners run later, when Volley delivers the response.
 */
package com.alrafen.sociabatt.asynctask

import android.os.AsyncTask

import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

//post_type save_report
//uid
//reported_id
//reason_id
//item_type
//comments
//reason_text
class SetReporting : AsyncTask<AsyncTaskParams?, Void?, Void?>() {
    /**
     * Needs AppController.instance set and a non-null first parameter; any extra parameters are
     * ignored.
     */
    override fun doInBackground(vararg params: AsyncTaskParams?): Void? {
        val param1 = params[0]!!.param1 // uid
        val param2 = params[0]!!.param2 // reported_id
        val param3 = params[0]!!.param3 // reason_id
        val param4 = params[0]!!.param4 // item_type
        val param5 = params[0]!!.param5 // comments
        val param6 = params[0]!!.param6 // reason_text
        val strReq: StringRequest = object : StringRequest(
            Request.Method.POST, AppConfig.URL_REPORTS,
            Response.Listener<String> { response ->
                try {
                    // A JSON body whose boolean "error" is false shows the success toast, and true
                    // shows the error toast. A non-JSON body or a missing key throws
                    // JSONException, which is only printed, so no toast appears.
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        Helper.showToast(
                            AppController.context,
                            AppController.context?.resources?.getString(R.string.msg_success_reported),
                            Toast.LENGTH_LONG
                        )
                    } else {
                        Helper.showToast(
                            AppController.context,
                            AppController.context!!.resources.getString(R.string.msg_error_reporting),
                            Toast.LENGTH_LONG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                // Network failures and HTTP error statuses show the same error toast.
                Helper.showToast(
                    AppController.context,
                    AppController.context?.resources?.getString(R.string.msg_error_reporting),
                    Toast.LENGTH_LONG
                )
            }
        ) {
            // Sent as the form-encoded POST body; the key names are fixed, and post_type is always
            // save_report.
            override fun getParams(): Map<String?, String?> {
                val params: MutableMap<String?, String?> =
                    HashMap()
                params["post_type"] = "save_report"
                params["uid"] = param1
                params["reported_id"] = param2
                params["reason_id"] = param3
                params["item_type"] = param4
                params["comments"] = param5
                params["reason_text"] = param6
                return params
            }
        }
        // Caching is off, so each report reaches the server rather than being answered from
        // Volley's cache.
        strReq.setShouldCache(false)

        // Adding request to request queue
        AppController.instance!!.addToRequestQueue(strReq, "req_report")
        return null
    }
}
