/*
 * Volley string request whose form body carries just one parameter, post_type=read_countries. The
 * method, URL and both listeners pass straight through to StringRequest.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class CountriesRequest(private val outer: EditUserProfileActivity.getAllCountries, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {


    override fun getParams(): MutableMap<String, String> {
        val hashMap= HashMap<String,String>()
        hashMap["post_type"]="read_countries"
        return  hashMap
    }
}
