/*
 * Shows the signed-in user's chat partners as a RecyclerView list, one row per ChatUser with the
 * partner's name, last message, its time and a round profile picture. Rows come in through addUser
 * and go out through clear, and each call redraws the whole list. A tap opens the chat room
 * through Helper. A long press asks for confirmation, then drops the row from the list and deletes
 * two things in Firestore: the messages the current user sent to that partner, and the partner's
 * entry under the user's ongoingchat collection.
 */
package com.alrafen.sociabatt.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import java.text.DateFormat

class UserConversationsAdapter(val context: Context) : RecyclerView.Adapter<UsersViewHolder>() {

    /**
     * Formats each row's last-message time in the default date-time style of the device locale.
     */
    private val sdf: DateFormat
    /**
     * Backing list for the rows, kept in insertion order; adapter positions index straight into
     * it.
     */
    var users: ArrayList<ChatUser> = ArrayList()
    /**
     * Rebuilt on every bind and later read by the long-press and delete handlers.
     */
    var session: SessionManager? = null
    /**
     * Written by the long-press handler and read by the delete button, which uses it as the
     * ongoingchat document id.
     */
    var chatId: String? = null

    companion object {
        const val COLLECTION_KEY_2 = "chat"
        val TAG = "UserConversationAdapter"
        /**
         * Collection that the delete action queries for this user's sent messages.
         */
        const val COLLECTION_KEY = "messages"
    }

    init {
        sdf = DateFormat.getDateTimeInstance()
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, not only the new one.
     */
    fun addUser(user: ChatUser) {
        users.add(user)
        notifyDataSetChanged()
    }

    fun clear() {
        users.clear()
        notifyDataSetChanged()
    }

    /**
     * All rows share one layout and one holder type, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):UsersViewHolder {
        val myView = LayoutInflater.from(context).inflate(R.layout.activity_users_chatting_with, parent, false)
        return MyUsersViewHolder(myView)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * The click listeners capture this row's user and position, so they act on the item that was
     * bound here.
     */
    override fun onBindViewHolder(holder: UsersViewHolder, position: Int) {
        session = SessionManager(context.applicationContext)
        val user = users[position]
        holder.bind(user)

        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutChatView).setOnClickListener( object :View.OnClickListener{
            override fun onClick(view: View) {
                Helper.gotoChatRoomActivity(holder.itemView,user)
            }

        })

        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintLayoutChatView).setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(p0: View?): Boolean {
                // Puts the smaller numeric id first. For example, user 7 and partner "12" give
                // "7_12", and user 15 and partner "12" give "12_15". This throws if session is
                // null or user.id is not numeric.
                chatId = if (session?.userId!! < user.id.toInt()) session!!.userId.toString() + "_" + user.id
                else user.id + "_" + session!!.userId
                val dialog = AlertDialog.Builder(context)
                        dialog.setTitle("Delete chat with " + getName(user) + "?")
                        dialog.setMessage("This chat will be permanently deleted for you.")
                        dialog.setPositiveButton("Delete",object : DialogInterface.OnClickListener{
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                // Removes the entry at the position captured when the row was
                                // bound.
                                users.remove(users[position])
                                notifyDataSetChanged()

                                //delete message of current user
                                var registration: ListenerRegistration? = null
                                // The query matches only documents whose field equals
                                // currentUserId_partnerId, so only messages sent by this user are
                                // deleted. The listener stays attached: each snapshot that has
                                // matches deletes them, and the next snapshot after that comes
                                // back empty.
                                registration = FirebaseFirestore.getInstance().collection(COLLECTION_KEY)
                                        .whereEqualTo("senderidRecieverId", session!!.userId.toString() + "_" + user.id)
                                        .addSnapshotListener(object : EventListener<QuerySnapshot> {
                                            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                                                // On a listen error this only logs, and the
                                                // registration stays attached.
                                                if (e != null) {
                                                    Log.w(TAG, "Listen failed.", e)
                                                    return
                                                }

                                                if (snapshot != null && !snapshot.documents.isEmpty()) {
                                                    for (document in snapshot) {
                                                        document.reference.delete()
                                                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                                    override fun onSuccess(aVoid: Void?) {
                                                                        Log.d(TAG, "DocumentSnapshot successfully deleted!")
                                                                    }
                                                                }).addOnFailureListener(object : OnFailureListener {
                                                                    override fun onFailure(e: Exception) {
                                                                        Log.w(TAG, "Error deleting document", e)
                                                                    }
                                                                })
                                                    }
                                                } else {
                                                    // An empty result means nothing is left to delete,
                                                    // so the listener detaches itself here.
                                                    registration!!.remove()
                                                }
                                            }
                                        })
                                // Path is users/{userUid}/ongoingchat/{chatId}. This delete starts
                                // straight away and does not wait for the message deletes.
                                val mSnapshotListener  = FirebaseFirestore.getInstance().collection("users").document(session!!.userUid.toString()).collection("ongoingchat")
                                mSnapshotListener.document(chatId!!).delete()
                                    .addOnSuccessListener(object : OnSuccessListener<Void>{
                                    override fun onSuccess(p0: Void?) {
                                        Log.d(TAG, "DocumentSnapshot successfully deleted!")
                                    }

                                }).addOnFailureListener(object : OnFailureListener{
                                    override fun onFailure(p0: java.lang.Exception) {
                                        Log.w(TAG, "Error deleting document", p0)
                                    }
                                })
                            }
                        })
                        // Cancel does nothing; the dialog just closes.
                        dialog.setNegativeButton("Cancel",object : DialogInterface.OnClickListener{
                            override fun onClick(p0: DialogInterface?, p1: Int) {

                            }

                        })
                dialog.show()
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                return true
            }

        })

    }

    /**
     * Writes the decoded name back into user.name, then trims long names. A 25-character name
     * becomes its first 20 characters plus "...", while a 21-character name is kept whole.
     */
    fun getName(user: ChatUser): String {

        user.name = Helper.decodeText(user.name)
        var CName = user.name

        if (CName.length > 21) {
            CName = CName.substring(0, 20) + "..."
        } else {
            CName = user.name
        }

        return CName
    }


    open inner class MyUsersViewHolder(view: View) : UsersViewHolder(view) {
        override fun bind(user: ChatUser) {
            itemView.findViewById<TextView>(R.id.userFullName).text = getName(user)

            // Setting the last message
            itemView.findViewById<TextView>(R.id.lastMessage).text = user.message

            // user.date is rendered with the shared locale formatter.
            itemView.findViewById<TextView>(R.id.lastMessageTime).text = sdf.format(user.date).toString()
            if(user.profilepic != "") {
                // Builds URL_PATH_USER + id_uid/id_profilepic; for example, id "5", uid "ab" and
                // picture "p.jpg" give "…5_ab/5_p.jpg".
                val Uri1 = "${AppConfig.URL_PATH_USER}${user.id}_${user.uid}/${user.id}_${user.profilepic}"
                var imageUri: Uri? = Uri.parse(Uri1)
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                // Round-as-circle makes the picture a circle, so the corner radius above has no
                // visible effect.
                roundingParams.setRoundAsCircle(true)
                itemView.findViewById<SimpleDraweeView>(R.id.imageView).getHierarchy().setRoundingParams(roundingParams)
                itemView.findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(imageUri)
            }else{
                itemView.findViewById<SimpleDraweeView>(R.id.imageView).setImageURI("")
            }
        }
    }


}
