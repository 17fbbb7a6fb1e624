/*
 * Shows the signed-in user's ongoing conversations from Firestore in a RecyclerView, ordered by
 * lastUpdateTime descending. One snapshot listener on the user's "ongoingchat" subcollection
 * drives the list. Each time it fires, it drops the per-conversation listeners, clears the adapter
 * and attaches one listener per conversation to the other user's document in "users". Those inner
 * listeners fill a position-indexed array and rebuild the adapter from it. Every registration is
 * kept so that onDestroy and the next outer snapshot can remove it.
 */
package com.alrafen.sociabatt.view

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.UserConversationsAdapter
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

class ChatRoomActivity : AppCompatActivity() {
    var users: ArrayList<ChatUser>? = null
    private var recyclerView: RecyclerView? = null
    var useradapter: UserConversationsAdapter? = null
    var senderId: String? = null
    var id: String? = null
    var userFullname: String? = null
    private var session: SessionManager? = null
    private var chatListener: ListenerRegistration? = null
    /**
     * Holds one registration per conversation of the latest outer snapshot. It is emptied whenever
     * the outer listener delivers a snapshot or the activity is destroyed.
     */
    private val receiverListeners = ArrayList<ListenerRegistration>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupActionBar()
        // session stays null if AppController returns no context. firestoreUser would then throw
        // on first use because of the !!.
        session = AppController.getContext()?.let { SessionManager(it) }
        useradapter = UserConversationsAdapter(this@ChatRoomActivity)
        val layoutManager = LinearLayoutManager(this@ChatRoomActivity)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setAdapter(useradapter)
        senderId = session?.userId.toString()
        realtimeUpdateListener()
    }

    /**
     * Built lazily on first access, which happens in realtimeUpdateListener after onCreate has set
     * session. The path is users/<userUid>/ongoingchat.
     */
    private val firestoreUser: CollectionReference by lazy {
        FirebaseFirestore.getInstance().collection(User_COLLECTION_KEY)
            .document(session!!.userUid.toString()).collection(
            User_COLLECTION_KEY_2
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        Helper.hideKeyboard(this)
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    //handles clicks on the options menu items
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.app_bar_search) {
            return true
        } else if (id == R.id.start_chatting) {
            // Passes the userFullname and id fields along. Nothing in this class assigns either
            // field.
            val intent = Intent(AppController.getContext(), UsersInChatRoomActivity::class.java)
            intent.putExtra("userFullName", userFullname)
            intent.putExtra("id_to", this.id)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //showing in toolbar title and back button
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            val title = AppController.getContext()?.getResources()?.getString(R.string.lbl_item_chatRoom)
            actionBar.title = title
        }
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.chat_room_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * On an OK result the outer listener is registered again. realtimeUpdateListener removes the
     * previous one first, so listeners do not pile up.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            realtimeUpdateListener()
        }
    }

    /**
     * Removing every registration before super stops Firestore callbacks from touching the adapter
     * and RecyclerView after the activity is gone.
     */
    override fun onDestroy() {
        chatListener?.remove()
        receiverListeners.forEach { it.remove() }
        receiverListeners.clear()
        super.onDestroy()
    }

    private fun realtimeUpdateListener() {
        // Removes any earlier outer registration so that only one listener feeds the list.
        chatListener?.remove()
        chatListener = firestoreUser
            .orderBy("lastUpdateTime", Query.Direction.DESCENDING)
            .addSnapshotListener(object : EventListener<QuerySnapshot?> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // On a listen error the rows already shown are left as they are.
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return
                    }
                    if (snapshot != null) {
                        val documents = snapshot.documents
                        // Old inner listeners are detached before new ones are made, because each
                        // was tied to a row index of the previous snapshot.
                        receiverListeners.forEach { it.remove() }
                        receiverListeners.clear()
                        useradapter!!.clear()
                        // rows has one slot per conversation, in the query's order. A slot stays
                        // null until that conversation's user document arrives, so inner callbacks
                        // land in the right position whatever order they return in. Example: with
                        // three conversations, if only the second user's document has loaded, rows
                        // is [null, row, null] and the adapter shows one row.
                        val rows = arrayOfNulls<ChatUser>(documents.size)
                        if (documents.isNotEmpty()) {
                            for ((index, snapshot1) in snapshot.withIndex()) {
                                // The inner listener watches users/<recieverId>, so name and
                                // profile image changes refresh the row. Time and last message
                                // come from the conversation document snapshot1, captured when
                                // this listener was made.
                                receiverListeners.add(FirebaseFirestore.getInstance().collection(User_COLLECTION_KEY)
                                    .document(snapshot1.get("recieverId").toString())
                                    .addSnapshotListener(object : EventListener<DocumentSnapshot?> {
                                        override fun onEvent(
                                            snapshot: DocumentSnapshot?,
                                            e: FirebaseFirestoreException?
                                        ) {
                                            // A missing user document, or an error (delivered with
                                            // a null snapshot), leaves the slot null and only
                                            // logs.
                                            if (snapshot != null && snapshot.data != null) {
                                                // The conversation document must have a
                                                // lastUpdateTime field. Without one, getTimestamp
                                                // returns null and the !! throws inside the
                                                // callback.
                                                rows[index] =
                                                    ChatUser(
                                                        snapshot1.get("recieverId")
                                                            .toString(),
                                                        snapshot.get("fullName")
                                                            .toString(),
                                                        snapshot.get("id").toString(),
                                                        "",
                                                        snapshot.get("profileImage")
                                                            .toString(),
                                                        snapshot1.getTimestamp("lastUpdateTime")!!
                                                            .toDate(),
                                                        snapshot1.get("lastMessage")
                                                            .toString()
                                                    )
                                                // The adapter is cleared and refilled from all
                                                // non-null slots whenever any single user document
                                                // changes. The displayed order therefore always
                                                // follows rows, not the order in which callbacks
                                                // arrive.
                                                useradapter!!.clear()
                                                rows.filterNotNull().forEach { useradapter!!.addUser(it) }
                                                // The list scrolls to the last row. With
                                                // three rows, that is position 2.
                                                if (recyclerView != null) {
                                                    recyclerView!!.scrollToPosition(
                                                        useradapter!!.itemCount - 1
                                                    )
                                                }
                                            } else {
                                                Log.d(TAG, "No such document")
                                            }
                                        }
                                    }))
                            }
                        }
                    }
                }
            })
    }

    companion object {
        const val TAG = "ChatRoomActivity"
        const val User_COLLECTION_KEY = "users"
        const val User_COLLECTION_KEY_2 = "ongoingchat"
    }
}
