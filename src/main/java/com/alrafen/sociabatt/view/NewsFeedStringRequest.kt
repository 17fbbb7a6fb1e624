/*
 * Builds the news feed request, whose form parameters come from the saved filter preferences: the
 * country and topic spinner values and positions, the time and result radio choices, and the
 * picked battles checkbox. The caller supplies the uid, page, method, URL and both listeners.
 * Volley calls getParams when it builds the request body.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.utilities.Helper

class NewsFeedStringRequest(val activity: MainActivity, val uid: String, val page: Int, val isLoadMore: Boolean,
                            method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {

        val spinnerPositionCountryVal_main = Helper.loadPreferences("KEY_SPINNER_COUNTRY_NAME_MAIN",
                "KEYSHARED_SPINNER_COUNTRY_NAME_MAIN")!!

        // Country and topic names fall back to the activity's defaults. The position lookups are
        // forced with !!, so they throw if the helper returns null.
        val spinnerCountryVal_main = Helper.loadSharedPreference("KEY_SPINNER_COUNTRY_MAIN",
                "KEYSHARED_SPINNER_COUNTRY_MAIN", activity.defaultCountryValue)!!

        // loading topic spinner's data
        val spinnerPositionTopicVal_main = Helper.loadPreferences("KEY_SPINNER_TOPIC_MAIN",
                "KEYSHARED_SPINNER_TOPIC_MAIN")!!

        val spinnerTopicVal_main = Helper.loadSharedPreference("KEY_SAVED_SPINNER_TOPIC_NAME_MAIN",
                "KEYSHARED_SAVED_SPINNER_TOPIC_NAME_MAIN", activity.defaultTopicValue)!!

        // time preference
        val timeValue = Helper.loadPreferences("KEY_RADIO_BUTTON_MAIN", "KEYSHARED_RADIO_BUTTON_MAIN")

        // result preference
        val resultValue = Helper.loadPreferences("KEY_RADIO2_BUTTON_MAIN", "KEYSHARED_RADIO2_BUTTON_MAIN")

        //picked_battles preference
        val pickedBattlesFlag = Helper.loadPreferences("KEY_CHECKEDBOX_MAIN", "KEYSHARED_CHECKEDBOX_MAIN")
        // Unless the checkbox preference is exactly 1, picked_battles is sent as a single space.
        var pickedBattlesValue = " "

        if (pickedBattlesFlag != null) {
            if (pickedBattlesFlag == 1) {
                pickedBattlesValue = "picked_battles"
            }
        }

        val params = HashMap<String, String>()
        params["uid"] = uid
        params["post_type"] = "read_battles_feed"
        params["page"] = page.toString()
        params["topic"] = spinnerTopicVal_main
        params["topic_pos"] = spinnerPositionTopicVal_main.toString()
        params["country"] = spinnerCountryVal_main
        params["country_pos"] = spinnerPositionCountryVal_main.toString()
        // A null time or result preference is sent as the text null, because toString on a null
        // value returns "null".
        params["time"] = timeValue.toString()
        params["result_battles"] = resultValue.toString()
        params["picked_battles"] = pickedBattlesValue

        return params
    }
}
