/*
 * Runs a one-to-one chat screen between the signed-in user and the receiver named in the intent
 * extras, with messages stored in a Firestore messages collection. onCreate reads the extras,
 * builds a chat id that both users share, asks the server for block lists, and starts a snapshot
 * listener that feeds messages into ChatMessagesAdapter. Each send writes two copies of the
 * message, one keyed sender_receiver and one keyed receiver_sender, so that each side's listener
 * query finds it. It then updates both users' ongoingchat entries and sends a push notification.
 * session and the receiver ids must be set in onCreate before the lazy Firestore references or any
 * send path are used.
 */
package com.alrafen.sociabatt.view

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.ChatMessagesAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Message
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class ChatActivity : AppCompatActivity() {
    /**
     * Holds the ids returned by the read_blocked_users request. If id_to is among them, the send
     * button is rewired to show an unblock dialog instead of sending.
     */
    var blockedList: MutableList<String> = mutableListOf()
    /**
     * Holds the ids returned by the read_blocker_users request. If id_to is among them, the
     * message field is made read-only.
     */
    var blockerList: MutableList<String> = mutableListOf()
    // ini
    internal var session: SessionManager? = null
    internal var listenerRegistration: ListenerRegistration? = null
    /**
     * Registration of the message stream started in realtimeUpdateListener; onDestroy removes it.
     */
    private var chatListenerRegistration: ListenerRegistration? = null

    // ini
    internal var buttonSendMessage: TextView? = null
    private var messageList: RecyclerView? = null
    private var chatTxtMessage: EditText? = null
    /**
     * Set once per click before sendMessage, so both message copies and both ongoingchat entries
     * carry the same time.
     */
    var timeStamp: Timestamp? = null
    internal lateinit var chatMessageAdapter: ChatMessagesAdapter

    // variable
    var referenceMessage: String? = null
     /**
      * This and referenceMessage hold the Firestore ids of the receiver_sender and sender_receiver
      * copies of the last sent message. sendMessage sets them and addOnGoingChat reads them
      * afterwards.
      */
     var referenceMessage2: String? = null

    /**
     * Used only, together with profileIcon, to build the receiver's profile image path in
     * realtimeUpdateListener.
     */
    var recieverUid: String? = null
     var recieverUserId: String? = null
     var profileIcon: String? = null
     /**
      * The receiver's numeric user id as a string. It goes into every message key, the chat id and
      * the block checks, and createId parses it with toInt.
      */
     var id_to: String? = null
     var reciever_name: String? = null
     var chat_id:String? = null
     /**
      * Order-independent id of this conversation, set by createId. It names the ongoingchat
      * document for both users.
      */
     var chatId:String? = null

    internal val firestoreChat by lazy { FirebaseFirestore.getInstance().collection(
        COLLECTION_KEY) }
    /**
     * Lazy, so it is built on first use, after onCreate has set session. It points at users/{own
     * userUid}/ongoingchat.
     */
    internal val firestoreSender by lazy { FirebaseFirestore.getInstance().collection(
        User_COLLECTION_KEY).document(session!!.userUid.toString()).collection(
        User_COLLECTION_KEY_2) }
    /**
     * Same shape as firestoreSender, but under the receiver's recieverUserId, which onCreate reads
     * from the extras before any use.
     */
    private val firestoreReceiver by lazy { FirebaseFirestore.getInstance().collection(
        User_COLLECTION_KEY).document(recieverUserId.toString()).collection(
        User_COLLECTION_KEY_2) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_conversations)

        // intent
        val bundle = intent.extras

        reciever_name = bundle?.getString("recieverFullName")
        recieverUserId = bundle?.getString("recieverUserId")
        recieverUid = bundle?.getString("recieverUid")
        profileIcon = bundle?.getString("profileIcon")
        id_to = bundle?.getString("id_to")
         // ini
        session = AppController.context?.let { SessionManager(it) }

        // util
        setupActionBar()

        //ini
        messageList = findViewById(R.id.messageList)
        messageList?.layoutManager = LinearLayoutManager(this)
        chatMessageAdapter = ChatMessagesAdapter(this)
        messageList?.adapter = chatMessageAdapter

        // createId must run before any send or delete, because both use chatId with !!.
        createId()
        // Both block checks are asynchronous, and their Volley callbacks arrive after onCreate
        // returns. By then buttonSendMessage and chatTxtMessage, assigned below, are set, and the
        // blocked-user check's click handler replaces the one set below.
        chatLockOfBlockedUser()
        chatLockOfBlockerUser()

        // init
        buttonSendMessage = findViewById(R.id.buttonSendChatMessage)
        chatTxtMessage = findViewById(R.id.chatTxtMessage)

        // func
        realtimeUpdateListener()

        // listener
        buttonSendMessage?.setOnClickListener {
            // Empty input sends nothing. The timestamp is taken here so that everything
            // sendMessage writes shares it.
            if (chatTxtMessage!!.text!!.isNotEmpty()) {
                timeStamp = Timestamp.now()
                 // send msg
                sendMessage()
                // resetInput must come after sendMessage, because sendMessage, addOnGoingChat and
                // the notification all read the text field synchronously; clearing it first would
                // send empty text.
                resetInput()
            }
        }
    }

    /**
     * Turns the field into a read-only display: no focus, no cursor, no key listener to accept
     * typing, and no visible background.
     */
    private fun disableEditText(editText: EditText) {
        editText.isFocusable = false
        editText.isEnabled = false
        editText.isCursorVisible = false
        editText.keyListener = null
        editText.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Posts read_blocker_users for the current userId. On a non-error reply it collects each
     * users[i].id into blockerList, and if the receiver is listed it disables the message field. A
     * JSON parse failure is only printed.
     */
    fun chatLockOfBlockerUser() {
        val stringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_USERPROFILE,
            Response.Listener { response ->
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        val users = jObj.getJSONArray("users")
                        for (i in 0 until users.length()) {
                            val usrs = users.getJSONObject(i)
                            // Inserting at index i acts as an append, because the list starts
                            // empty and the indexes rise from 0.
                            blockerList.add(i, usrs.getString("id"))
                        }
                        if(blockerList.contains(id_to)){
                            disableEditText(chatTxtMessage!!)
                        }
                    }
                } catch (e: JSONException) {
                    // JSON error
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                val string = error?.let { Helper.volleyHandlerErrors(it) }
                // Network or server errors are turned into text by Helper.volleyHandlerErrors and
                // shown in a long snackbar.
                this@ChatActivity.let {
                    Helper.showSnackBar(it, string, Snackbar.LENGTH_LONG, "action", resources.getString(R.string.lbl_retry), View.OnClickListener {  })
                }
            }) {

            override fun getParams(): Map<String, String> {
                // Posting parameters to post url
                val params = HashMap<String, String>()
                params["post_type"] = "read_blocker_users"
                params["uid"] = session!!.userId.toString()
                return params
            }
        }

        // Caching is off, so the block state is fetched fresh each time the screen opens.
        stringRequest.setShouldCache(false)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_blocker_users")
    }

    /**
     * Mirrors chatLockOfBlockerUser but with read_blocked_users. When the receiver is listed, the
     * send button's click handler is replaced, so a tap only shows a dialog asking the user to
     * unblock them and nothing is sent.
     */
    fun chatLockOfBlockedUser() {
        val stringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_USERPROFILE,
            Response.Listener { response ->
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        val users = jObj.getJSONArray("users")
                        for (i in 0 until users.length()) {
                            val usrs = users.getJSONObject(i)
                            blockedList.add(i, usrs.getString("id"))
                        }
                        if(blockedList.contains(id_to)){
                            buttonSendMessage?.setOnClickListener {
                                val builder = AlertDialog.Builder(this)
                                builder.setMessage("Unblock "+ reciever_name +" to send a message")
                                builder.setNegativeButton("Ok") { dialog, which ->

                                }
                                builder.show()
                            }
                        }

                    }
                } catch (e: JSONException) {
                    // JSON error
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                val string = error?.let { Helper.volleyHandlerErrors(it) }
                this@ChatActivity.let {
                    Helper.showSnackBar(it, string, Snackbar.LENGTH_LONG, "action", resources.getString(R.string.lbl_retry), View.OnClickListener {  })
                }
            }) {

            override fun getParams(): Map<String, String> {
                // Posting parameters to post url
                val params = HashMap<String, String>()
                params["post_type"] = "read_blocked_users"
                params["uid"] = session!!.userId.toString()
                return params
            }
        }

        stringRequest.setShouldCache(false)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_blocked_users")
    }


    override fun onDestroy() {
        // Stops Firestore callbacks into this activity's adapter once the activity is gone.
        chatListenerRegistration?.remove()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        Helper.hideKeyboard(this)
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Creates two new auto-id documents in messages with the same text, sender, receiver and
     * timestamp, and each copy's id field equals its own document id. The copy keyed
     * "userId_id_to" matches this user's listener, and the one keyed "id_to_userId" matches the
     * receiver's listener, where the ids are swapped. Example: user 7 writing to user 12 produces
     * keys 7_12 and 12_7.
     */
    private fun sendMessage() {
        val db = FirebaseFirestore.getInstance()
        val locationRefUser1 = db.collection(COLLECTION_KEY).document()
        val locationRefUser2 = db.collection(COLLECTION_KEY).document()
        referenceMessage = locationRefUser1.id
        referenceMessage2 = locationRefUser2.id
        val userMessage = mutableMapOf<String, Any?>()
        val userMessage2 = mutableMapOf<String, Any?>()

        userMessage2["id"] = referenceMessage
        userMessage2["messageType"] = "Text"
        userMessage2["senderId"] = session?.userId
        userMessage2["senderFullName"] = session?.fullName
        userMessage2["recieverFullName"] = reciever_name
        userMessage2["recieverId"] = id_to
        userMessage2["senderidRecieverId"] = "${session?.userId}_${id_to}"
        userMessage2["timeStamp"] = timeStamp
        userMessage2["message"] = chatTxtMessage?.text.toString()

        userMessage["id"] = referenceMessage2
        userMessage["messageType"] = "Text"
        userMessage["senderId"] = session?.userId
        userMessage["senderFullName"] = session?.fullName
        userMessage["recieverFullName"] = reciever_name
        userMessage["recieverId"] = id_to
        userMessage["senderidRecieverId"] = "${id_to}_${session?.userId}"
        userMessage["timeStamp"] = timeStamp
        userMessage["message"] = chatTxtMessage?.text.toString()

        firestoreChat.document(referenceMessage!!).set(userMessage2)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot added with ID: " + referenceMessage) }
            .addOnFailureListener { e -> Log.w(TAG, "Error adding document", e) }

        firestoreChat.document(referenceMessage2!!).set(userMessage)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot added with ID2: " + referenceMessage2) }
            .addOnFailureListener { e -> Log.w(TAG, "Error adding document", e) }

        // Runs as soon as the writes are queued, not on their success, so the ongoingchat entries
        // update even if a message write later fails.
        addOnGoingChat()
    }

    /**
     * Listens to messages keyed "userId_id_to" in time order. The first snapshot delivers every
     * existing match as ADDED, and later snapshots deliver new documents; each one is appended and
     * scrolled into view. Modified and removed changes are skipped, so deleted documents stay in
     * the adapter.
     */
    private fun realtimeUpdateListener() {
        chatListenerRegistration = firestoreChat.whereEqualTo("senderidRecieverId", "${session?.userId}_${id_to}")
            .orderBy("timeStamp", Query.Direction.ASCENDING)
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@addSnapshotListener
                }

                if (value != null && !value.documents.isEmpty()) {
                    var profileImage = ""
                    for (dc in value.documentChanges) {
                        if (dc.type != DocumentChange.Type.ADDED) continue
                        val doc = dc.document
                        // sendMessage writes no profileImage field. A missing value stringifies to
                        // "null", which is not empty, so such documents still get the path built
                        // from the receiver's recieverUid and profileIcon.
                        if(doc.get("profileImage").toString() != "") {
                            profileImage = AppConfig.URL_PATH_USER + "${id_to}_${recieverUid}" + "/" + "${id_to}_${profileIcon}"
                        }
                        val id = dc.document.get("id").toString()
                        val fromUserId = dc.document.get("senderId").toString()
                        val fromUserFullName = dc.document.get("senderFullName").toString()
                        // These casts throw if a document lacks message or timeStamp, or stores
                        // another type there.
                        val message = dc.document.get("message") as String
                        val timeStamp = dc.document.get("timeStamp") as Timestamp

                        val chatItem = Message(id , fromUserId, profileImage, fromUserFullName, message, timeStamp)

                        chatMessageAdapter.addMessage(chatItem)
                        messageList?.scrollToPosition(chatMessageAdapter.itemCount - 1)
                    }
                }
            }
    }


    private fun resetInput() {
        chatTxtMessage?.text?.clear()
    }

    /**
     * Builds the same chat id on both devices by putting the smaller numeric user id first.
     * Example: user 7 with id_to "12" gets 7 < 12, so "7_12"; user 12 with id_to "7" takes the
     * reversed form, also "7_12". A non-numeric id_to throws NumberFormatException.
     */
    private fun createId() {
        chat_id = "${session?.userId}_$id_to"
        val chat_id_reverse = "${id_to}_${session?.userId}"
        val currentUserUid = session?.userId
        chatId = if(currentUserUid!! < id_to!!.toInt()){
            chat_id // custom identifier for chat between two users uid's
        }else{
            chat_id_reverse
        }
    }

    /**
     * Sends a push to the receiver (id_to) titled with the app name, with a body of "sender name:
     * text". data is a comma-joined fragment of JSON key-value pairs without braces. The tag is
     * "chat" plus a random number in 0..100000 inclusive, while idGen stays 1.
     */
    private fun sendChatMessageNotification(){
        val appName = resources.getString(R.string.app_name)
        val itemId = id_to.toString()
        val message = session?.fullName + ": "+ chatTxtMessage?.text?.toString()
        // The receiver opens the chat with the sender (Helper.gotoNotificationItem): itemId is the
        // sender's id, activityId the sender's unique id and itemName the sender's name.
        var data = "\"activity\": \"sent_chat_message\","
        data += "\"itemId\": \"${session?.userId}\","
        data += "\"activityId\": \"${session?.userUid}\","
        data += "\"itemName\": \"${session?.fullName}\""
        val imagePath = session?.let { Helper.getCurrentUserImageProfilePath(it) }
        val idGen = 1
        val random = (0..100000).random()
        NotificationHelper.sendPushNotification(itemId, appName, message, "chat", "chat$random", imagePath.toString(), data, idGen)
    }

    private fun setupActionBar() {
        // The up arrow is handled by onSupportNavigateUp.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = reciever_name
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.chat_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete_chat -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Delete all chats ?")
                // DELETE FOR ME removes only this user's copies, keyed userId_id_to; the
                // receiver's copies, keyed the other way, remain. The listener deletes every
                // document it sees and fires again as the deletions land, until the query comes
                // back empty.
                builder.setPositiveButton("DELETE FOR ME") { dialog, which ->
                    listenerRegistration = firestoreChat.whereEqualTo("senderidRecieverId", "${session!!.userId}_$id_to")
                        .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                            if (e != null) {
                                Log.w(TAG, "Listen failed.", e)
                                return@EventListener
                            }

                            if (value != null && !value.documents.isEmpty()) {
                                for (doc in value) {
                                    // The adapter is emptied before any deletion is confirmed. The
                                    // realtime listener skips REMOVED changes, so this call is
                                    // what clears the screen.
                                    chatMessageAdapter.clear()
                                    doc.reference.delete()
                                        .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully deleted!") }
                                        .addOnFailureListener { e -> Log.w(TAG, "Error deleting document", e) }
                                }
                            } else {
                                // Unregisters once the query has nothing left to delete.
                                listenerRegistration!!.remove()
                            }

                        })

                    // Blanks the preview text in this user's ongoingchat entry right away, without
                    // waiting for the deletions. The receiver's entry keeps its text.
                    firestoreSender.document(chatId!!).update("lastMessage", "")
                }
                builder.setNegativeButton("CANCEL") { dialog, which ->

                }
                builder.show()
                // Returning true marks the menu item as handled.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Writes the conversation summary for both users under the shared chatId, with set replacing
     * any earlier entry. Each side's recieverId names the other person: recieverUserId in the
     * sender's entry and the sender's userUid in the receiver's entry, matching the path segments
     * used by firestoreSender and firestoreReceiver. It must run after sendMessage has set
     * referenceMessage, referenceMessage2 and timeStamp.
     */
    private fun addOnGoingChat(){
        val userOnGoingChat = mutableMapOf<String, Any?>()
        val userOnGoingChat2 = mutableMapOf<String, Any?>()

        // For the user who is senting message
        userOnGoingChat["id"] =  referenceMessage
        userOnGoingChat["recieverId"] = recieverUserId
        userOnGoingChat["lastMessage"] = chatTxtMessage?.text?.toString()
        userOnGoingChat["lastUpdateTime"] = timeStamp

        firestoreSender.document(chatId!!).set(userOnGoingChat)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot added with ID: " + chatId) }
            .addOnFailureListener { e -> Log.w(TAG, "Error adding document", e) }

        userOnGoingChat2["id"] =  referenceMessage2
        userOnGoingChat2["recieverId"] = session?.userUid
        userOnGoingChat2["lastMessage"] = chatTxtMessage?.text?.toString()
        userOnGoingChat2["lastUpdateTime"] = timeStamp

        firestoreReceiver.document(chatId!!).set(userOnGoingChat2)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot added with ID: " + chatId) }
            .addOnFailureListener { e -> Log.w(TAG, "Error adding document", e) }

        // Sent while the text field still holds the message, before resetInput clears it.
        sendChatMessageNotification()

    }

    /**
     * Firestore collection names: the top-level messages collection, and users/{id}/ongoingchat
     * for each user's conversation summaries.
     */
    companion object {
        val TAG = "ChatActivity"
        const val COLLECTION_KEY = "messages"
        const val User_COLLECTION_KEY = "users"
        const val User_COLLECTION_KEY_2 = "ongoingchat"
    }
}
