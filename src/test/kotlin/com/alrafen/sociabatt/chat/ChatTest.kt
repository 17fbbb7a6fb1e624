/*
 * Robolectric tests that drive the chat screens against a backend started for each test and a
 * Firestore replacement cleared before each test. Each test gets two fresh accounts whose names
 * carry a shared counter, and each account has its users/{uid} chat profile written the way the
 * home screen would write it. The tests switch the signed-in account with AppTestSupport.signIn
 * before building each activity, so every screen acts as the user the test intends. idleUntil then
 * polls until the asynchronous Firestore and HTTP results reach the adapters. Pushes are counted
 * from pushesBefore, because OneSignal.sentNotifications is not cleared here.
 */
package com.alrafen.sociabatt.chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.ChatActivity
import com.alrafen.sociabatt.view.ChatRoomActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.UsersInChatRoomActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Conversations, picking someone to chat with, and one chat (through the Firestore replacement). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * name is what register and signIn take; id is the server's pk_user_id, used for following,
     * id_to and push targets; uid is the document key under users in Firestore.
     */
    private class Person(val name: String, val id: String, val uid: String, val fullName: String)
    private lateinit var me: Person
    private lateinit var friend: Person
    /**
     * Count of notifications already recorded when the test starts, so assertions look only at the
     * entries after it.
     */
    private var pushesBefore = 0

    @Before
    fun setUp() {
        // The backend and the Firestore reset come first because person() writes each chat profile
        // to Firestore; a reset after those writes would wipe the profiles.
        AppTestSupport.startBackend()
        FirebaseFirestore.resetForTesting()
        pushesBefore = OneSignal.sentNotifications.size
        // The counter lives in the companion object, so successive tests make chatfriend0/chatme0,
        // then chatfriend1/chatme1, and never reuse a registered name.
        val n = counter++
        friend = person("chatfriend$n")
        // person() signs each account in, so after setUp the session belongs to me, the one made
        // last.
        me = person("chatme$n")
    }

    /** An account whose chat profile (users/{uid}) exists, as MainActivity.setUserInChatFirestore writes it, unless [chatEntry] is false. */
    private fun person(name: String, chatEntry: Boolean = true): Person {
        // The sign-in answer supplies both ids and the full name that the chat extras and
        // assertions use.
        AppTestSupport.register(name)
        val answer = AppTestSupport.signIn(name)
        val user = answer.getJSONObject("user")
        val p = Person(name, user.getString("pk_user_id"), answer.getString("uid"), user.getString("fullname"))
        // Skipped when chatEntry is false, which leaves the account with no users/{uid} document
        // at all.
        if (chatEntry) FirebaseFirestore.getInstance().collection("users").document(p.uid)
            .set(mapOf("fullName" to p.fullName, "id" to p.id, "profileImage" to ""))
        return p
    }

    /**
     * The blocking test passes status "0" and then treats who as having blocked whom.
     */
    private fun follow(who: Person, whom: Person, status: String = "1") =
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to who.id, "follower_id" to whom.id, "status" to status))

    /** The Intent Helper.gotoChatRoomActivity builds for [other]. */
    private fun chatWith(other: Person) = Intent(app, ChatActivity::class.java).putExtra("recieverFullName", other.fullName)
        .putExtra("recieverUserId", other.uid).putExtra("id_to", other.id).putExtra("recieverUid", other.uid).putExtra("profileIcon", "")

    /**
     * The adapter's item count is the number of messages the chat currently shows.
     */
    private fun messages(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.messageList).adapter!!.itemCount

    /**
     * The text is set before the click because the send button takes the message from the field.
     */
    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.chatTxtMessage).setText(text)
        chat.findViewById<View>(R.id.buttonSendChatMessage).performClick()
    }

    /**
     * Measuring and laying out the list gives findViewHolderForAdapterPosition bound rows to
     * return; 1080 by 4000 pixels is tall enough for the few rows these tests check.
     */
    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    /**
     * result is read straight after get(), so this relies on the Firestore replacement completing
     * the query at once.
     */
    private fun ongoing(of: Person) = FirebaseFirestore.getInstance().collection("users").document(of.uid).collection("ongoingchat")
        .get().result!!.documents

    @Test
    fun chatSendsAndReceivesMessagesLiveAndDeletesMine() {
        // The chat is opened as me so that the message is sent from me to friend.
        AppTestSupport.signIn(me.name)
        val mine = Robolectric.buildActivity(ChatActivity::class.java, chatWith(friend)).setup().get()
        assertEquals(friend.fullName, mine.supportActionBar!!.title)
        send(mine, "Hello there")
        idleUntil(what = "my message") { messages(mine) == 1 }
        // After sending, the input field is expected to be emptied.
        assertEquals("", mine.findViewById<EditText>(R.id.chatTxtMessage).text.toString())
        // single() fails unless exactly one new push was sent; it targets the friend's server id
        // as the external user id.
        val push = OneSignal.sentNotifications.drop(pushesBefore).single()
        assertEquals(friend.id, push.getJSONArray("include_external_user_ids").getString(0))
        assertEquals("chat", push.getString("android_group"))
        assertEquals("sent_chat_message", push.getJSONObject("data").getString("activity"))
        // Opened on the friend's phone, the push opens the chat with me.
        shadowOf(app).clearNextStartedActivities()
        // Opens the notification at index pushesBefore, which is the first one sent during this
        // test.
        OneSignal.openNotification(pushesBefore)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertEquals(me.id, opened.getStringExtra("id_to"))
        assertEquals(me.uid, opened.getStringExtra("recieverUserId"))
        assertEquals(me.fullName, opened.getStringExtra("recieverFullName"))

        // The friend's screen shows it, and the answer reaches mine live.
        AppTestSupport.signIn(friend.name)
        // Built while the friend is signed in, so this screen reads the conversation from the
        // friend's side and should already show my message.
        val theirs = Robolectric.buildActivity(ChatActivity::class.java, chatWith(me)).setup().get()
        idleUntil(what = "message received") { messages(theirs) == 1 }
        send(theirs, "Hi, how are you?")
        // My screen was built earlier and is not rebuilt, so the count reaching 2 shows the answer
        // arrived through a live listener.
        idleUntil(what = "answer received live") { messages(mine) == 2 }
        AppTestSupport.signIn(me.name)
        // The rows are bound only after me is signed in again, and the test expects position 1 to
        // hold the friend's answer in the other-person view.
        val other = laidOut(mine.findViewById(R.id.messageList)).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Hi, how are you?", other.findViewById<TextView>(R.id.txtOtherMessage).text.toString())

        // Delete for me: my copies go, the friend's stay, and my conversation keeps no last message.
        mine.onOptionsItemSelected(RoboMenuItem(R.id.delete_chat))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Messages are looked up by senderidRecieverId, which is "sender_receiver": with me.id 7
        // and friend.id 8, my messages carry "7_8" and must all be gone.
        idleUntil(what = "chat deleted") { messages(mine) == 0 && FirebaseFirestore.getInstance().collection("messages")
            .whereEqualTo("senderidRecieverId", "${me.id}_${friend.id}").get().result!!.documents.isEmpty() }
        // The friend-first key, "8_7" in the same example, must still find two documents after my
        // delete.
        assertEquals(2, FirebaseFirestore.getInstance().collection("messages")
            .whereEqualTo("senderidRecieverId", "${friend.id}_${me.id}").get().result!!.documents.size)
        // My conversation entry stays in ongoingchat, but its lastMessage is the empty string.
        assertEquals("", ongoing(me).single().get("lastMessage"))
    }

    @Test
    fun conversationsShowTheLastMessageAndOneCanBeDeleted() {
        AppTestSupport.signIn(me.name)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatWith(friend)).setup().get()
        send(chat, "See you tomorrow")
        idleUntil(what = "sent") { messages(chat) == 1 }

        // The room is built as me, so it lists my conversations only.
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java).setup().get()
        val list = room.findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil(what = "conversations") { list.adapter!!.itemCount == 1 }
        // The row is kept because the long press further down is made on this same view.
        val row = laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(friend.fullName, row.findViewById<TextView>(R.id.userFullName).text.toString())
        assertEquals("See you tomorrow", row.findViewById<TextView>(R.id.lastMessage).text.toString())

        // The friend sees the same conversation, with me.
        AppTestSupport.signIn(friend.name)
        // The friend's room should list the same conversation, titled with my full name.
        val theirRoom = Robolectric.buildActivity(ChatRoomActivity::class.java).setup().get()
        val theirList = theirRoom.findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil(what = "friend's conversations") { theirList.adapter!!.itemCount == 1 }
        assertEquals(me.fullName, laidOut(theirList).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.userFullName).text.toString())

        AppTestSupport.signIn(me.name)
        // The long press on the row opens a confirmation dialog, and its positive button deletes
        // the conversation.
        row.findViewById<View>(R.id.constraintLayoutChatView).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the conversation from my list empties my ongoingchat collection only, while the
        // friend's keeps its one entry.
        idleUntil(what = "conversation deleted") { list.adapter!!.itemCount == 0 && ongoing(me).isEmpty() }
        assertEquals(1, ongoing(friend).size)
    }

    @Test
    fun aPartnerWhoOnlyEverOpenedTheHomeScreenIsListed() {
        // chatEntry = false leaves this partner with no chat profile; person() also signed the
        // partner in.
        val partner = person("chathome${counter++}", chatEntry = false)
        // The home screen opens as the partner, and the test relies on this visit to create the
        // profile that lets the partner's name appear in my list.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the feed lets the home screen's start-up work finish before the session
        // changes.
        idleUntil(what = "the feed answer") { home.recyclerView!!.visibility == View.VISIBLE }

        AppTestSupport.signIn(me.name)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatWith(partner)).setup().get()
        send(chat, "Welcome")
        idleUntil(what = "sent") { messages(chat) == 1 }
        val list = Robolectric.buildActivity(ChatRoomActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil(what = "the conversation") { list.adapter!!.itemCount == 1 }
        assertEquals(partner.fullName, laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.userFullName).text.toString())
    }

    @Test
    fun pickSomeoneIMayChatWith() {
        follow(me, friend)
        AppTestSupport.signIn(me.name)
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java).setup().get()
        room.onOptionsItemSelected(RoboMenuItem(R.id.start_chatting))
        // The intent started by the start_chatting menu item is reused to build the picker screen.
        val users = Robolectric.buildActivity(UsersInChatRoomActivity::class.java, shadowOf(room).nextStartedActivity).setup().get()
        // Safe calls are needed because the list or its adapter may not exist yet while the users
        // load.
        idleUntil(what = "chat users") { users.findViewById<RecyclerView>(R.id.recyclerviewchatlist)?.adapter?.itemCount == 1 }
        val row = laidOut(users.findViewById(R.id.recyclerviewchatlist)).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(friend.fullName, row.findViewById<TextView>(R.id.chat_user_name).text.toString())
        // The chat button on the row should start ChatActivity with the same extras that chatWith
        // builds.
        row.findViewById<View>(R.id.btn_chat).performClick()
        val open = shadowOf(users).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(friend.id, open.getStringExtra("id_to"))
        assertEquals(friend.uid, open.getStringExtra("recieverUserId"))
        assertEquals(friend.fullName, open.getStringExtra("recieverFullName"))
    }

    @Test
    fun noOneToChatWithShowsTheEmptyStateAndBlockingLocksTheChat() {
        AppTestSupport.signIn(me.name)
        // This me follows no one, so the picker is expected to show its empty state.
        val users = Robolectric.buildActivity(UsersInChatRoomActivity::class.java).setup().get()
        idleUntil(what = "empty state") { users.findViewById<View>(R.id.linear_noPeople_battles).visibility == View.VISIBLE }

        // I blocked the friend: sending asks me to unblock first and sends nothing.
        follow(me, friend, "0")
        val blocked = Robolectric.buildActivity(ChatActivity::class.java, chatWith(friend)).setup().get()
        // The send check reads blockedList, so the test waits for it to load; sending earlier
        // would test against an empty list.
        idleUntil(what = "blocked list") { blocked.blockedList.isNotEmpty() }
        send(blocked, "Still there?")
        // The unblock dialog is shown, and the assertions below check that no message was stored
        // and no push was sent.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(0, messages(blocked))
        assertEquals(pushesBefore, OneSignal.sentNotifications.size)

        // The friend, blocked by me, cannot type to me.
        AppTestSupport.signIn(friend.name)
        val blocker = Robolectric.buildActivity(ChatActivity::class.java, chatWith(me)).setup().get()
        idleUntil(what = "blocker list") { blocker.blockerList.isNotEmpty() }
        // With me in the friend's blockerList, the friend's input field is disabled.
        assertFalse(blocker.findViewById<EditText>(R.id.chatTxtMessage).isEnabled)

        // Someone else who shares my name blocked no one: the friend can type to them.
        val namesake = "${me.name}n"
        // The namesake registers with the same first name, capitalised, and logs in without
        // signing in, so the friend stays the app's user.
        AppTestSupport.register(namesake, firstName = me.name.replaceFirstChar { it.uppercase() })
        val answer = AppTestSupport.login(namesake)
        // The twin is given me's full name, so only the ids tell the two accounts apart in the
        // chat extras.
        val twin = Person(namesake, answer.getJSONObject("user").getString("pk_user_id"), answer.getString("uid"), me.fullName)
        val open = Robolectric.buildActivity(ChatActivity::class.java, chatWith(twin)).setup().get()
        // The wait is for the friend's blockerList to load; once it has, the input field stays
        // enabled for the twin, showing that the block follows the account and not the name.
        idleUntil(what = "blocker list") { open.blockerList.isNotEmpty() }
        assertTrue(open.findViewById<EditText>(R.id.chatTxtMessage).isEnabled)
    }

    companion object {
        /**
         * Shared by setUp and by the test that makes an extra partner, so all names in one run
         * stay distinct.
         */
        private var counter = 0
    }
}
