/*
 * Shows the session user's notifications grouped under age-bucket headers, with a shimmer
 * placeholder while the first load is in flight. onCreate wires the views and hands the adapter
 * three collections (nItems, notificationList, itemIndexes) that loadNotifications later fills in
 * place before calling notifyDataSetChanged. loadNotifications posts to the notifications endpoint
 * and turns each JSON entry into a Notification. toMap then buckets the accumulated list by age,
 * and the buckets are flattened into header rows and notification rows. The same response carries
 * a follower-request count that shows a badge, and a failed request offers a retry that reloads
 * page 0.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.SparseIntArray
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.NotificationsAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.listItem.HeaderItem
import com.alrafen.sociabatt.listItem.ListItem
import com.alrafen.sociabatt.listItem.NotificationItem
import com.alrafen.sociabatt.model.Notification
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import java.util.Date
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener itself so the follower-request row routes its taps through
 * onClick.
 */
class NotificationsActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val TAG = "NotificationActivity"
    }

    // Session Manager Class
    var session: SessionManager? = null
    private var preferences: SharedPreferences? = null
    /**
     * The adapter receives this same list, so notifications appended here are what it reads after
     * notifyDataSetChanged; each call appends to the entries from earlier calls.
     */
    var notificationList: MutableList<Notification>? = null
    var adapterNew: NotificationsAdapter? = null
    var linearLayoutNotification: LinearLayout? = null
    var linearLayoutShimmer: ConstraintLayout? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var pBar: ProgressBar? = null
    private var suggestedPeopleList: List<User>? = null
    var txtRequestsCount: TextView? = null
    /**
     * Rows the adapter displays: one HeaderItem per age bucket, each followed by that bucket's
     * NotificationItems.
     */
    var nItems: MutableList<ListItem> = ArrayList<ListItem>()
    /**
     * Maps a row position in nItems to a running notification counter, or to -1 for a header; e.g.
     * buckets {1:[a,b], 3:[c]} give 0 to -1, 1 to 0, 2 to 1, 3 to -1 and 4 to 2.
     */
    var itemIndexes = SparseIntArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        setupActionBar()

        // Session Manager
        session = SessionManager(applicationContext)

        pBar = findViewById(R.id.progressBar)
        val btnSuggestedPeople = findViewById<TextView>(R.id.btn_suggested_people)
        linearLayoutNotification = findViewById(R.id.linearLayout_notification)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container1)
        // Created before the adapter, which is built from this instance; the cast to ArrayList
        // depends on it being the ArrayList made here.
        notificationList = ArrayList()

        val linearLayoutFollowRequest = findViewById<ConstraintLayout>(R.id.linear_follower_request)
        linearLayoutFollowRequest.setOnClickListener(this)
        txtRequestsCount = findViewById(R.id.txt_requests_count)
        // The badge stays hidden until a response reports a request_count other than "0".
        txtRequestsCount?.visibility = View.GONE
        // preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // "1" is also the default when the preference was never written, so the follow-request row
        // shows unless another value is stored.
        val value = preferences?.getString(getString(R.string.protect_battles_key), "1")
        if (value == "1") {
            linearLayoutFollowRequest.visibility = View.VISIBLE
        } else {
            linearLayoutFollowRequest.visibility = View.GONE
        }

        // Adapter Object
        adapterNew = NotificationsAdapter(nItems, notificationList as ArrayList<Notification>, itemIndexes)

        val mLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.notification_view)

        // set recyclerView layout manager object
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()

        // notify recyclerView set adapter object
        recyclerView.adapter = adapterNew

        // Retrieving notifications from the server
        loadNotifications(false, 0)

        btnSuggestedPeople.setOnClickListener {
            // firebase analytics
            val bundle = Bundle()
            // Logs an event with an empty bundle, then opens SuggestedPeopleActivity.
            Helper.setFirebaseLogEvent("suggested_people", bundle)
            val intentAllPoll = Intent(this, SuggestedPeopleActivity::class.java)
            startActivity(intentAllPoll)
        }

    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @Override
    override fun onSupportNavigateUp(): Boolean {
        // Up simply finishes this screen and returns to whatever is below it on the back stack.
        finish()
        return true
    }

    //
    // ─── CLICK LISTENER ─────────────────────────────────────────────────────────────
    //
    override fun onClick(view: View) {
        // Only the follower-request row is handled; taps on other views are ignored.
        when (view.id) {
            R.id.linear_follower_request -> {
                val intent = Intent(this, FollowerRequestsActivity::class.java)
                startActivity(intent)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ────────────────────────────────────────────────── CONNECTIVITY VOLLEY ─────
    // ─────────────────────────────────────────────────────────────────────────────
    //
    fun loadNotifications(isRefresh: Boolean, page: Int) {

        // Only a first load shows the shimmer; a refresh keeps the current rows on screen until
        // the reply clears them.
        if (!isRefresh){
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
        }

        // An anonymous StringRequest subclass, so getParams can supply the POST form fields for
        // this call.
        val req = object : StringRequest(Request.Method.POST,
                AppConfig.URL_NOTIFICATIONS, Response.Listener { response ->

            // error
            val error: Boolean
            var authId: Int
            var profileId: Int

            var name: String
            var link: String?
            var creationDate: String
            var ownerName: String

            var activityId: String
            var activityType: String
            var itemName: String
            var itemId: String
            var itemType: String
            var itemUid: Int
            var avatarLink: String?
            var itemIdTemp: Int
            var isRead: Int
            var isHidden: Int
            var notifyCount: Int

            val userBG: String?
            // shimmer
            if (!isRefresh) {
                // The shimmer is hidden after the fixed SHIMMER_LOAD_TIME delay, whatever the
                // parse outcome, so the list container is shown even when the body reports an
                // error or fails to parse.
                Handler().postDelayed(Runnable {
                    linearLayoutShimmer?.visibility = View.GONE
                    mShimmerViewContainer?.stopShimmer()
                    linearLayoutNotification?.visibility = View.VISIBLE
                }, AppConfig.SHIMMER_LOAD_TIME.toLong())
            } else {
                adapterNew?.clear()
            }

            try {
                // Parsing the main object
                val jObj = JSONObject(response)

                // getBoolean throws if "error" is missing; the catch then skips both the badge and
                // notifyDataSetChanged.
                error = jObj.getBoolean("error")
                // Check for error node in json
                if (!error) {
                    //  Getting notifications array from response
                    val notificationsArray = jObj.getJSONArray("notifications")

                    var note: JSONObject
                    // Any missing key throws and ends the loop, but notifications already added
                    // stay in notificationList.
                    for (i in 0 until notificationsArray.length()) {
                        note = notificationsArray.getJSONObject(i)

                        name = note.getString("firstName") + " " + note.getString("lastName")
                        avatarLink = note.getString("avatarLink")
                        // The URL is base path, then a senderId_senderUniqueId folder, then
                        // senderId_avatarLink as the file name; an empty avatarLink gives an empty
                        // link.
                        link = if (avatarLink != "") {
                             AppConfig.URL_PATH_USER + note.getInt("senderId") + "_" +
                                    note.getString("senderUniqueId") + "/" + note.getInt("senderId") + "_" + note.getString("avatarLink")
                        } else {
                            ""
                        }
                        authId = note.getInt("senderId")
                        profileId = note.getInt("receiverId")

                        activityId = note.getString("activityId")
                        activityType = note.getString("activityType")
                        itemName =  note.getString("itemName")
                        itemId =  note.getString("itemId")
                        itemType =  note.getString("itemType")
                        itemUid = note.getInt("itemUid")
                        creationDate = note.getString("creationDate")
                        ownerName =  note.getString("ownerName")
                        itemIdTemp = note.getInt("itemIdTemp")
                        isRead = note.getInt("isRead")
                        isHidden = note.getInt("isHidden")
                        notifyCount =  note.getInt("notifyCount")

                        // Creating a new notification object
                        this.notificationList!!.add(Notification(authId, profileId, name, activityId, activityType, itemName, itemId, itemType,
                                itemUid, link, creationDate, ownerName, itemIdTemp, isRead, isHidden, notifyCount))
                    }

                    // Groups the whole notificationList, including entries kept from earlier
                    // calls, not only this response's page.
                    val map = this.toMap(this.notificationList!!)
                    val keys = map.keys.iterator()

                    // Both counters start at -1 and are incremented before use, so the first row
                    // is position 0 and the first notification is index 0.
                    var index = -1
                    var dataIndex = -1

                    // TreeMap yields keys in ascending order, so bucket headers appear in key
                    // order from 0 to 6.
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val header = HeaderItem(key)
                        nItems.add(header)
                        index++

                        itemIndexes.put(index, -1)

                        val mapValues = map[key]
                        for (item in mapValues!!) {
                            val event = NotificationItem(item)
                            nItems.add(event)
                            index++
                            dataIndex++
                            itemIndexes.put(index, dataIndex)
                        }

                    }
                }

                // Read whether or not error was true; the badge is changed only when the count is
                // not "0".
                userBG = jObj.getString("request_count")
                if (userBG != "0") {
                    txtRequestsCount?.text = String.format("%s", Helper.formatLongNumber(userBG.toLong()))
                    txtRequestsCount?.visibility = View.VISIBLE
                }

                // notify data changes to list adapter
                adapterNew?.notifyDataSetChanged()

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener {
            // A failed request shows a long snackbar whose retry action restarts from page 0 with
            // the shimmer.
            val message = Helper.volleyHandlerErrors(it)
            Helper.showSnackBar(this@NotificationsActivity, message, Snackbar.LENGTH_LONG,
                    "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                loadNotifications(false, 0)
            })
        }) {

            @Override
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                params["post_type"] = "read_notifications"
                // session is assigned in onCreate, so this request must only be built after
                // onCreate has run.
                params["currentUid"] = session!!.getUserId().toString()
                // load requested page
                params["page"] = page.toString()

                return params
            }
        }
        // disable cache for this request, so that it always fetches updated json
        req.setShouldCache(false)

        // no timeout, a single retry
        req.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // Adding request to request queue
        AppController.instance?.addToRequestQueue(req, "req_notifications")
    }

    /**
     * Sorts notifications into buckets keyed 0 to 6 by the minute, hour and day differences that
     * Helper.getDateDifference reports for each creation date.
     */
    fun toMap(notifications: List<Notification>): TreeMap<Int, MutableList<Notification>> {
        val map = TreeMap<Int, MutableList<Notification>>()
        for (notification in notifications) {
            // A missing creation date falls back to Date(0), the epoch, so it still gets a bucket.
            val date = notification.creationDate ?: Date(0)
            val numHours = Helper.getDateDifference(date, "hours").toLong()
            val numMinutes = Helper.getDateDifference(date, "minutes").toLong()
            val numDays = Helper.getDateDifference(date, "days").toLong()

            // Key 0 remains when no rule below matches, e.g. a negative numMinutes.
            var key = 0

            // The rules run in sequence and a later match overrides an earlier one; e.g.
            // numMinutes 1800, numHours 30 and numDays 1 first set key 2, then the hours rule
            // replaces it with 3.
            if (numMinutes in 0..70) {
                key = 1
            }

            if (numMinutes > 70) {
                if (numHours <= 1380) {
                    key = 2
                }
            }


            if (numHours >= 23 && numHours < 48) {
                if (numDays < 2) {
                    key = 3
                }
            }

            if (numDays >= 2 && numDays < 7) {
                key = 4
            }

            // Both ends are inclusive, so numDays 7 and 28 land in bucket 5 and only values above
            // 28 reach bucket 6.
            if (numDays in 7..28) {
                key = 5
            }

            if (numDays > 28) {
                key = 6
            }

            // Gets the bucket's list, creating and storing it the first time a key is seen, so
            // each key holds its notifications in input order.
            var channelsForProperty: MutableList<Notification>? = map[key] as MutableList<Notification>?
            if (channelsForProperty == null) {
                channelsForProperty = ArrayList()
                map[key] = channelsForProperty
            }

            channelsForProperty.add(notification)
        }

        return map
    }
}
