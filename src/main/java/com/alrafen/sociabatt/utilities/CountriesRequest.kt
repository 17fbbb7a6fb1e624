/*
 * A Volley string request for the country list, identified to the server only by its post_type
 * form field.
 */
package com.alrafen.sociabatt.utilities

import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.model.Country

class CountriesRequest(
        private val language: String, private val countryList: ArrayList<Country>, private val spCountries: Spinner,
        private val activity: AppCompatActivity, method: Int, url: String,
        listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    /**
     * Volley reads these as the form body for POST or PUT requests; with GET they are not sent.
     */
    override fun getParams(): Map<String, String>? {
        val params = HashMap<String, String>()
        params["post_type"] = "read_countries"
        return params
    }

}
