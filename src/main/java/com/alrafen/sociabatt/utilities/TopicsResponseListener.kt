/*
 * Parses the topics JSON reply into Topic objects appended to the shared list, then fills the
 * spinner with their names and parallel ids. The display language is read from shared preferences
 * and chosen the same way as for countries. Every screen but BattleEditActivity gets a leading
 * select-topic prompt, and five known activities get their saved spinner position restored. A
 * reply flagged as an error changes nothing, and a JSON failure is only printed.
 */
package com.alrafen.sociabatt.utilities

import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Topic
import org.json.JSONException
import org.json.JSONObject

class TopicsResponseListener(private val topicsList: ArrayList<Topic>, private val activity: AppCompatActivity, private val spTopics: Spinner
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        try {
            val rootObject = JSONObject(response)
            val isError = rootObject.getBoolean("error")
            if (!isError) {
                // Stored language setting, defaulting to "dv", which defers to the device language
                // for fr and ar.
                val language = Helper!!.loadSharedPreference("keyLan", "keysharedLan", "dv")
                val topics = rootObject.getJSONArray("topics")
                val len = topics.length()
                for (i in 0 until len) {
                    val topic = topics[i] as JSONObject
                    val id = topic.getInt("id")
                    var name: String? = ""
                    // E.g. device "ar" with setting "lanDevice" reads name_ar; setting "fr" reads
                    // name_fr whatever the device; any other setting reads name.
                    name = if (Helper!!.deviceLanguage == "fr" && (language == "dv" || language == "lanDevice")) topic.getString("name_fr") else if (
                            Helper!!.deviceLanguage == "ar" && (language == "dv" || language == "lanDevice")) topic.getString("name_ar") else if (language == "fr") topic.getString("name_fr") else if (language == "ar") topic.getString("name_ar") else topic.getString("name")
                    if (name == "") name = topic.getString("name")
                    // Each Topic gets the reply's id and chosen name; the other constructor values
                    // are fixed here.
                    val mtopic = Topic(id, name!!, 0, "", 1)
                    topicsList.add(mtopic)
                }
                val listNames: MutableList<String?> = ArrayList()
                val listIds: MutableList<Int> = ArrayList()
                var a = 0
                val len2 = topicsList.size
                while (a < len2) {
                    listNames.add(topicsList[a].name)
                    listIds.add(topicsList[a].id)
                    ++a
                }
                // listIds gets no matching entry, so outside BattleEditActivity the topic at names
                // index i+1 has its id at listIds index i, and spinner position 0 is the prompt.
                if (activity.javaClass.simpleName != "BattleEditActivity") listNames.add(0, activity.resources.getString(R.string.lbl_select_topic))
                Helper!!.populateSpinnerData(listNames, spTopics, activity.baseContext, listIds)
                // Each screen keeps its own preference key; matching uses the runtime simple class
                // name, and 0 is the fallback position.
                if (activity.javaClass.simpleName == "LatestBattlesActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_TOPIC_INDEX", "KEYSHARED_SPINNER_TOPIC_INDEX", 0)
                    if (selected != null) spTopics.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "MainActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_TOPIC_MAIN", "KEYSHARED_SPINNER_TOPIC_MAIN", 0)
                    if (selected != null) spTopics.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "MyBattlesActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_TOPIC_INDEX_MYBATTLE", "KEYSHARED_SPINNER_TOPIC_INDEX_MYBATTLE", 0)
                    if (selected != null) spTopics.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "SearchResultsActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_SPINNER_TOPIC_INDEX_SEARCHRESULT", "KEYSHARED_SPINNER_TOPIC_INDEX_SEARCHRESULT", 0)
                    if (selected != null) spTopics.setSelection(selected)
                }
                if (activity.javaClass.simpleName == "NewCreateBattleActivity") {
                    val selected = Helper!!.loadPrefSpinner("KEY_TOPIC_CREATE_BATTLE", "KEYSHARED_TOPIC_CREATE_BATTLE", 0)
                    if (selected != null) spTopics.setSelection(selected)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
