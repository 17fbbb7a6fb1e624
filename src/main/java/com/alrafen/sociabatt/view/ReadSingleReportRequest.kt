/*
 * Builds the POST request that fetches one report from the reports URL. It sends the report id,
 * the session user id and a fixed post_type of read_single_report, while the delete request posts
 * to the same URL with another post_type.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class ReadSingleReportRequest(private val activity: SingleReportItemActivity, private val reportId: String, method: Int, url: String,
                              listener: Response.Listener<String>,
                              errorListener: Response.ErrorListener) :
        StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // Posting params to reports url

        params["report_id"] = reportId
        // session is created in onCreate before any read starts, so this !! holds for requests
        // sent from there.
        params["uid"] = activity.session!!.userId.toString()
        params["post_type"] = "read_single_report"

        return params
    }
}
