/*
 * Builds the POST request that asks the reports URL to delete one report item, with form fields
 * taken from the activity's session and its loaded report.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class DeleteReportItemRequest(private val activity: SingleReportItemActivity, private val reportId: String,
                              private val postType: String, method: Int, url: String,
                              listener: Response.Listener<String>,
                              errorListener: Response.ErrorListener) :
    StringRequest(method, url, listener, errorListener) {
    /**
     * Volley calls this when it builds the body, so session and report must already be set or
     * either !! throws.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // Posting params to reports url
        params["uid"] = activity.session!!.userId.toString()
        params["report_id"] = reportId
        params["post_type"] = postType
        params["item_id"] = activity.report!!.id

        return params
    }
}
