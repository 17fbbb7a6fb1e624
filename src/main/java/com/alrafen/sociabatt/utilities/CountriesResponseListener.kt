/*
 * Parses the countries JSON reply, appends one Country per entry to the shared list, fills the
 * spinner with their names and, in four known activities, restores the position saved for that
 * screen. The display name follows the chosen language, falling back to the device language and
 * then the plain name. A reply flagged as an error, or JSON that fails to parse, ends in the same
 * long toast.
 */
package com.alrafen.sociabatt.utilities

import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.instabug.library.Instabug
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Country
import org.json.JSONException
import org.json.JSONObject

class CountriesResponseListener(private val language: String, private val countryList: ArrayList<Country>, private val spCountries: Spinner,
                                private val activity: AppCompatActivity) : Response.Listener<String> {

    override fun onResponse(response: String) {

        try {
            val rootObject = JSONObject(response)
            // A missing error flag or countries array throws JSONException and ends in the toast
            // below.
            val isError = rootObject.getBoolean("error")
            if (!isError) {
                val countries = rootObject.getJSONArray("countries")
                val len = countries.length()
                for (i in 0 until len) {
                    val country = countries[i] as JSONObject
                    val code = country.getString("code")
                    var name = ""
                    // With language "dv" or "lanDevice" the device language picks name_fr or
                    // name_ar; otherwise language "fr" or "ar" picks that field, and anything else
                    // uses name, e.g. device "en" with "dv" gives name.
                    name = if (Helper!!.deviceLanguage == "fr" && (language == "dv" || language == "lanDevice")) country.getString("name_fr") else if (
                            Helper!!.deviceLanguage == "ar" && (language == "dv" || language == "lanDevice")) country.getString("name_ar") else if (language == "fr") country.getString("name_fr") else if (language == "ar") country.getString("name_ar") else country.getString("name")
                    // Keeps blank translations from reaching the spinner.
                    if (name == "") name = country.getString("name")
                    val mCountry = Country(code, name)
                    // Appends to whatever the list already holds; the names below come from the
                    // whole list, so spinner position i is countryList[i].
                    countryList.add(mCountry)
                }
                val listNames: MutableList<String> = ArrayList()
                var a = 0
                val len2 = countryList.size
                while (a < len2) {
                    listNames.add(countryList[a].name)
                    a++
                }
                Helper!!.populateSpinnerData(listNames, spCountries, activity.baseContext)
                // Screens are matched by runtime simple class name, so renaming an activity class
                // stops its saved country position from being restored; 0 is the fallback
                // position.
                if (activity.javaClass.simpleName == "LatestBattlesActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_COUNTRY_NAME", "KEYSHARED_SPINNER_COUNTRY_NAME", 0)
                    if (selected != null) spCountries.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "MainActivity") {
                    var selected = Helper!!.loadPrefSpinner("KEY_SPINNER_COUNTRY_NAME_MAIN", "KEYSHARED_SPINNER_COUNTRY_NAME_MAIN", 0)
                    if (selected != null) spCountries.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "MyBattlesActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_COUNTRY_NAME_MYBATTLE", "KEYSHARED_SPINNER_COUNTRY_NAME_MYBATTLE", 0)
                    if (selected != null) spCountries.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "SearchResultsActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_COUNTRY_NAME_SEARCHRESULT", "KEYSHARED_SPINNER_COUNTRY_NAME_SEARCHRESULT", 0)
                    if (selected != null) spCountries.setSelection(selected)
                }
            } else {
                Helper!!.showToast(Instabug.getApplicationContext(), AppController.context?.getResources()?.getString(R.string.msg_error_loading_countries), Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Helper!!.showToast(Instabug.getApplicationContext(), AppController.context?.getResources()?.getString(R.string.msg_error_loading_countries), Toast.LENGTH_LONG)
        }
    }

}
