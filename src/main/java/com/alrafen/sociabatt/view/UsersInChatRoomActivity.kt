/*
 * Shows the current user's chat partners in a list, loaded by a single POST request through the
 * app's Volley queue. onCreate prepares the session, adapter, views and the two lists, then starts
 * the request. The response listener parses each returned user into a ChatUser in the adapter,
 * records its id, attaches the RecyclerView and switches between the list and the empty-state
 * layout. Pressing back opens ChatRoomActivity with the users list as an extra.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.ChatUserAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class UsersInChatRoomActivity : BaseActivity() {

    var edit_name: String? = null
    private var pBar: ProgressBar? = null
    private var linearNoBattles: LinearLayout? = null
    var id: String? = null
    private var recyclerView: RecyclerView? = null
    private var userAdapter: ChatUserAdapter? = null
    val users = ArrayList<ChatUser>()
    private var session: SessionManager? = null
    private var chatUserList: MutableList<User>? = null
    private var userChatId: MutableList<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The session stays null if AppController has no context yet, and getParams later
        // dereferences it with !!.
        session = AppController.context?.let { SessionManager(it) }

        setContentView(R.layout.fragment_chat_activity)
        setupActionBar()
        userAdapter = ChatUserAdapter(this)
        linearNoBattles = findViewById(R.id.linear_noPeople_battles)
        pBar = findViewById(R.id.progressBar)
        // Both lists must exist before the request runs, because the response handler and
        // updateEmptyActivityLayout use them with !!.
        chatUserList = ArrayList()
        userChatId = ArrayList()
        edit_name = session?.fullName
        id = session?.userId.toString()
        loadChatUsersFromBackEnd()
    }

    /**
     * The Firestore collection is only looked up the first time firestoreChat is read.
     */
    private val firestoreChat: CollectionReference by lazy {
        FirebaseFirestore.getInstance().collection(COLLECTION_KEY)
    }

    //Activate back arrow
    override fun onSupportNavigateUp(): Boolean {
        finish()
        Helper.hideKeyboard(this)
        return true
    }

    //Action bar setup
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = AppController.context?.resources?.getString(R.string.lbl_item_chat)
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * super.onBackPressed runs first, so this screen is already finishing when ChatRoomActivity is
     * started.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, ChatRoomActivity::class.java)
        // ArrayList is Serializable, so the list can travel as an intent extra.
        intent.putExtra("users", users as Serializable)
        startActivity(intent)
        finish()
    }


    //Here we'll pull chat list
    private fun loadChatUsersFromBackEnd() {

        // The request runs asynchronously, and both listeners finish by hiding the progress bar.
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener<String> { response ->
            try {
                Log.i("tagconvertstr", "[$response]")
                val jObj = JSONObject(response)
                // getBoolean throws JSONException if the "error" key is missing, which sends
                // control to the catch block.
                val error = jObj.getBoolean("error")
                if (!error) {
                    val userObjectArray = jObj.getJSONArray("nameChatUsers")
                    val numberOfUserObject = userObjectArray.length()
                    var avatarUrl: String
                    for (i in 0 until numberOfUserObject) {
                        val user = userObjectArray.getJSONObject(i) as JSONObject

                        // With id 7, uid "ab" and avatar_link "p.jpg", the URL becomes
                        // URL_PATH_USER + "7_ab/7_p.jpg". An empty avatar_link gives an empty URL.
                        avatarUrl = if (user.getString("avatar_link") != "") {
                            AppConfig.URL_PATH_USER + user.getInt("id") + "_" + user.getString("uid") + "/" + user.getInt("id") + "_" + user.getString("avatar_link")

                        } else {
                            ""
                        }

                        val fullName = user.getString("first_name") + " " + user.getString("last_name")
                        // Each entry gets the current time as its date, because the response
                        // carries none.
                        userAdapter!!.addUser(ChatUser(user.getString("uid"), fullName, user.getInt("id").toString(), user.getString("username"), avatarUrl, Timestamp.now().toDate(), ""))
                        // The list starts empty and i counts up from 0, so inserting at index i
                        // appends in response order.
                        userChatId!!.add(i, user.getInt("id"))

                    }


                    // The RecyclerView only gets its layout manager and adapter when the response
                    // reports no error.
                    val linearLayoutManager = LinearLayoutManager(this@UsersInChatRoomActivity)
                    recyclerView = findViewById(R.id.recyclerviewchatlist)
                    recyclerView?.setLayoutManager(linearLayoutManager)
                    recyclerView?.setAdapter(userAdapter)

                }
                // This runs on both the error and the success path, so the empty-state view
                // reflects how many ids were collected.
                updateEmptyActivityLayout()
                userAdapter?.notifyDataSetChanged()
                pBar?.visibility = View.GONE

            } catch (e: JSONException) {
                e.printStackTrace()
                updateEmptyActivityLayout()
                pBar?.visibility = View.GONE
            }
        }, Response.ErrorListener { error ->
            val msg = error?.let { Helper.volleyHandlerErrors(it) }
            // The snackbar is shown on this screen.
            val activity = this@UsersInChatRoomActivity
            if (activity != null)
                // The retry action passed here is an empty lambda, so tapping it does nothing
                // beyond the snackbar's own handling.
                Helper.showSnackBar(
                        activity,
                        msg,
                        Snackbar.LENGTH_LONG,
                        "action",
                        activity.getResources().getString(R.string.lbl_retry)
                ) { }
            pBar?.visibility = View.GONE
        }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["post_type"] = "get_user_chats"
                // The server picks whose chats to return from this id, read from the session at
                // send time.
                params["current_user_id"] = session!!.userId.toString()
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "req_load_users_from_back_end")
    }


    /**
     * The empty state is driven by userChatId rather than the adapter, so it is visible exactly
     * when no user was parsed.
     */
    private fun updateEmptyActivityLayout() {

        linearNoBattles?.visibility = View.GONE

        if (userChatId!!.size == 0) {

            linearNoBattles?.visibility = View.VISIBLE

        } else {
            linearNoBattles?.visibility = View.GONE
        }
    }


    protected companion object {

        const val COLLECTION_KEY = "messages"
        const val COLLECTION_KEY_2 = "chatMessages"

    }
}
