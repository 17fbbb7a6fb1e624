/*
 * Parses the countries reply as JSON, adds one Country per array entry to the activity's
 * countryList, then calls populateSpinner. A reply with error set to true, or any JSONException
 * while parsing, shows a long toast with the loading-error string instead.
 */
package com.alrafen.sociabatt.view

import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Country
import com.alrafen.sociabatt.utilities.Helper

import org.json.JSONException
import org.json.JSONObject

internal class CountriesResponseListener(private val outer: EditUserProfileActivity.getAllCountries) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        try {
            // Malformed text, or a missing or non-boolean error field, throws JSONException, which
            // the catch below handles.
            val json = JSONObject(response)
            val error = json.getBoolean("error")

            if (!error) {
                val jArray = json.getJSONArray("countries")

                // looping through All countries
                for (i in 0 until jArray.length()) {

                    val `object` = jArray.get(i) as JSONObject
                    val name_en = `object`.getString("name")
                    var languageToDisplay = ""
                    // Device language fr or ar wins only when the app language is dv or lanDevice.
                    // Otherwise app language fr or ar picks that column, and anything else uses
                    // name. Example: languageD fr with language dv gives name_fr.
                    if (outer.activity.languageD == "fr" && (outer.activity.language == "dv" || outer.activity.language == "lanDevice")) {
                        languageToDisplay = `object`.getString("name_fr")
                    } else if (outer.activity.languageD == "ar" && (outer.activity.language == "dv" || outer.activity.language == "lanDevice")) {
                        languageToDisplay = `object`.getString("name_ar")
                    } else if (outer.activity.language == "fr")
                        languageToDisplay = `object`.getString("name_fr")
                    else if (outer.activity.language == "ar")
                        languageToDisplay = `object`.getString("name_ar")
                    else
                        languageToDisplay = `object`.getString("name")
                    // An empty translated name falls back to the name field.
                    if(languageToDisplay== "")
                        languageToDisplay = `object`.getString("name")

                    val country = Country(`object`.getString("code"), languageToDisplay)

                    // When countryList is null, nothing is added, but populateSpinner still runs.
                    outer.activity.countryList?.add(country)
                }
                outer.activity.populateSpinner()

            } else {
                Helper.showToast(outer.activity.applicationContext, outer.activity.applicationContext.resources.getString(R.string.msg_error_loading_countries), Toast.LENGTH_LONG)

            }

        } catch (e: JSONException) {
            e.printStackTrace()
            Helper.showToast(outer.activity.applicationContext, outer.activity.applicationContext.resources.getString(R.string.msg_error_loading_countries), Toast.LENGTH_LONG)
        }

    }





}
