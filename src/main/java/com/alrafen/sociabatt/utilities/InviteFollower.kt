/*
 * Shows a full-height bottom sheet that lists a user's followers for inviting to a battle,
 * fetching them from the server page by page. InviteFollowerPopup builds the sheet, the adapter
 * and an endless-scroll listener, then requests page 0. loadFollowers posts a Volley request,
 * parses each follower into a User, appends it to followersList (the list handed to the adapter)
 * and refreshes the adapter. The views, adapter, list and session are held in companion fields, so
 * loadFollowers depends on InviteFollowerPopup having run first, and each new popup replaces them.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.InviteFollowerAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import org.json.JSONException
import org.json.JSONObject

class InviteFollower {

    var mContext: Context? = null

    companion object {

        private val TAG = "InviteFollower"
        var recyclerView: RecyclerView? = null
        var adapterinvitefollower: InviteFollowerAdapter? = null
        var sheetView: View? = null
        var mBottomSheetDialog: BottomSheetDialog? = null
        var session: SessionManager? = null
        var context: Context? = null
        var pBar: ProgressBar? = null

        /**
         * The view's context is cast to AppCompatActivity, so the view must sit inside such an
         * activity or the cast throws ClassCastException.
         */
        fun InviteFollowerPopup(v: View, battleId: Int, userId: Int, battleTitle: String?) {
            val activity = v.context as AppCompatActivity

            context = v.context
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            mBottomSheetDialog = BottomSheetDialog(activity)

            //session manager
            session = SessionManager(activity.applicationContext)
            sheetView = activity.layoutInflater.inflate(R.layout.invite_followers_to_battle, null)
            pBar = sheetView!!.findViewById<View>(R.id.progressBar) as ProgressBar?

            val displayMetrics = context!!.resources.displayMetrics
            val height = displayMetrics.heightPixels

            // Peek height is set to the full screen height in pixels, so the sheet opens at its
            // full content height instead of partly collapsed.
            mBottomSheetDialog!!.behavior.peekHeight = height
            mBottomSheetDialog!!.setContentView(sheetView!!)
            mBottomSheetDialog!!.show()

            // A fresh list is created for each popup so followers from an earlier popup are not
            // shown again. It must exist before the adapter below is built, because the adapter
            // receives it.
            followersList = ArrayList()
            val layoutManager = LinearLayoutManager(context)

            recyclerView = sheetView!!.findViewById(R.id.followers_invite_view)
            adapterinvitefollower = InviteFollowerAdapter(context!!, session!!, battleId, followersList as ArrayList<User>, userId, battleTitle.toString(), mBottomSheetDialog!!)
            recyclerView!!.layoutManager = layoutManager
            recyclerView!!.itemAnimator = DefaultItemAnimator()
            recyclerView!!.adapter = adapterinvitefollower

            // Loads the next page of followers when the list is scrolled to its end
            scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
                override fun onLoadMore(
                    page: Int,
                    totalItemsCount: Int,
                    view: RecyclerView
                ) {
                    // The listener's page is shifted up by one. For example, a reported page 1
                    // requests page 2, while a reported page 0 gives 1, which the check below
                    // skips.
                    val newpage = page + 1
                    if (newpage > 1) {
                        loadFollowers(newpage, userId, session, battleId, true)
                    }
                }
            }
            recyclerView!!.addOnScrollListener(scrollListener!!)


            // The first page is requested as a normal load, so the progress bar stays hidden for
            // it.
            loadFollowers(0, userId, session, battleId, false)

        }

        private var scrollListener: EndlessRecyclerViewScrollListener? = null
        internal var followersList: MutableList<User>? = null

        //Method to read followers
        internal fun loadFollowers(
            page: Int,
            userId: Int,
            session: SessionManager?,
            battleId: Int,
            isLoadMore: Boolean
        ) {
            // The progress bar is shown only while a later page is loading.
            if (!isLoadMore) {
                pBar!!.visibility = View.GONE
            } else {
                pBar!!.visibility = View.VISIBLE
            }

            // The response is expected to be a JSON object holding a boolean "error" and a
            // "followers" array.
            val strReq = object : StringRequest(
                Request.Method.POST,
                AppConfig.URL_USERPROFILE, Response.Listener { response ->
                    pBar!!.visibility = View.GONE
                    try {
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")

                        // Check for error node in json
                        if (!error) {
                            val jArray = jObj.getJSONArray("followers")
                            pBar!!.visibility = View.GONE
                            //Iterate through the response and create a list of followers
                            for (i in 0 until jArray.length()) {
                                val jObject = jArray.getJSONObject(i)

                                var profileAvatarPath: String? = ""

                                // An avatar path is built only when avatar_link is non-empty. For
                                // example, follower_id 7, userUniqueId "abc" and avatar_link
                                // "p.jpg" give URL_PATH_USER + "7_abc/7_p.jpg".
                                if (jObject.getString("avatar_link") != "") {
                                    profileAvatarPath = AppConfig.URL_PATH_USER + jObject.getInt("follower_id").toString() + "_" + jObject.getString("userUniqueId") + "/" + jObject.getInt("follower_id").toString() + "_" + jObject.getString("avatar_link")
                                }
                                val user = User(
                                    jObject.getInt("follower_id"),
                                    "",
                                    jObject.getString("first_name"),
                                    jObject.getString("last_name"),
                                    jObject.getString("Username"),
                                    jObject.getString("bio"),
                                    profileAvatarPath!!,
                                    "",
                                    jObject.getString("Status")
                                )
                                // The list is never cleared here, so each page's followers are
                                // added after those already loaded, in the order the responses
                                // arrive.
                                followersList!!.add(user)
                            }//end for loop
                        }//end if error
                        // This also runs when "error" is true; the list is then unchanged. A
                        // JSONException only prints a stack trace, with no toast, and keeps the
                        // followers parsed before it.
                        adapterinvitefollower?.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    Log.e("", " Error: " + error.message)
                    pBar!!.visibility = View.GONE
                    // On a network or server failure the bar is hidden and a long toast shows the
                    // text from Helper.volleyHandlerErrors.
                    Helper.showToast(context, Helper.volleyHandlerErrors(error), Toast.LENGTH_LONG)
                }
            ) {

                // "session" here is the loadFollowers parameter, not the companion field. A null
                // value throws when Volley builds the body.
                override fun getParams(): Map<String, String> {
                    // Posting parameters
                    val params = HashMap<String, String>()
                    params["post_type"] = "read_invited_followers"
                    params["uid"] = userId.toString()
                    params["page"] = page.toString()
                    params["current_user_id"] = session!!.userId.toString()
                    params["battle_id"] = battleId.toString()

                    return params
                }

            }

            //disable Volley cache
            strReq.setShouldCache(false)
            // The request is tagged "req_followers". Because caching was disabled just above,
            // every page is fetched from the server. If getInstance() returns null, nothing is
            // sent.
            AppController.getInstance()?.addToRequestQueue(strReq, "req_followers")
        }



    }

}
