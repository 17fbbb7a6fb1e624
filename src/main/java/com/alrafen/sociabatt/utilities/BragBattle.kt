/*
 * Shows a bottom sheet for bragging about a finished battle, and sends the brag message the user
 * picks or types. bragBattlePopup inflates the sheet, sets the header from the winner and owner
 * flags, and wires the two or three category buttons. Each category button fills three preset
 * message rows and calls setupView. setupView wires those rows and the custom-text box so that a
 * pick goes to VolleyHelper.getUsersForBrag, then to setGetBragStatus unless the reply is
 * "no_user_found". Views and flags are kept in object fields shared by all methods. setupView and
 * checkSendButtonStatus depend on views that bragBattlePopup must have set first, and dismissing
 * the sheet clears those views again through releaseSheet.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle
import org.json.JSONException
import org.json.JSONObject

object BragBattle {

    /**
     * Copy of the winner argument from the latest bragBattlePopup call. Click listeners read this
     * field when they run, so a later popup call changes what an earlier sheet's buttons would
     * show.
     */
    private var winnerBattle = false

    /**
     * Current sheet. The dismiss listener compares against this field so that only the sheet still
     * stored here clears the shared view fields.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null

    /**
     * Holds the application context, not the activity, so this object field does not keep an
     * activity alive after the sheet closes.
     */
    private var context: Context? = null
    private var session: SessionManager? = null

    private var battleId: String? = null
    private var sheetView: View? = null

    private var bragWinners: Button? = null
    private var bragLosers: Button? = null
    private var bragOwner: Button? = null
    private var customizeMessage: EditText? = null
    private var sendMessage: Button? = null

    private var firstMessage: TextView? = null
    private var secondMessage: TextView? = null
    private var thirdMessage: TextView? = null
    private var messageHeader: TextView? = null
    private var messageHint: TextView? = null

    private var firstMessageLayout: LinearLayout? = null
    private var secondMessageLayout: LinearLayout? = null
    private var thirdMessageLayout: LinearLayout? = null
    private var linearLayoutCustomizeMessage: LinearLayout? = null

    /**
     * Kept as a string and converted with toInt in checkSendButtonStatus. The check there is
     * strictly greater, so the typed text needs at least 7 characters.
     */
    private const val MINCUSTOMIZEMESSAGELENGTH = "6"
    /**
     * Passed as a string to Helper.updateTextLength, together with the counter view and the
     * custom-message box.
     */
    private val MAXCUSTOMIZEMESSAGELENGTH = "40"

    /**
     * v only supplies the context for inflating the layout. With a null activity no dialog is
     * created or shown, and no header text is set, but the view lookups and listeners below still
     * run on the inflated sheet.
     */
    fun bragBattlePopup(v: View, activity: Activity?, isOwner: Boolean, winner: Boolean, battle: Battle) {
        mBottomSheetDialog = activity?.let { BottomSheetDialog(it) }

        val inflater = LayoutInflater.from(v.context)
        // Inflated with no parent because the dialog's own container hosts it once setContentView
        // is called.
        sheetView = inflater.inflate(R.layout.bottom_sheet_brag_popup, null)
        mBottomSheetDialog?.setContentView(sheetView!!)
        // If the popup is opened again before an older sheet's dismiss callback arrives,
        // mBottomSheetDialog already points at the new sheet, so the identity check keeps the new
        // sheet's views from being cleared.
        mBottomSheetDialog?.setOnDismissListener { dialog -> if (dialog === mBottomSheetDialog) releaseSheet() }
        mBottomSheetDialog?.show()

        winnerBattle = winner
        messageHeader = sheetView?.findViewById(R.id.popupBragHeader)
        session = activity?.applicationContext?.let { SessionManager(it) }
        context = activity?.applicationContext
        battleId = battle.battleId.toString()

        // The header is chosen from four strings by winner × owner. For example, winner=false with
        // isOwner=true gives lbl_brag_battle_lost.
        if (winnerBattle) {
            if (isOwner) {
                messageHeader?.text = activity?.resources?.getString(R.string.lbl_brag_battle_won)
            } else {

                messageHeader?.text = activity?.resources?.getString(R.string.lbl_brag_battle_owner_won)
            }
        } else {
            if (isOwner) {
                if (activity != null) {
                    messageHeader?.text = activity.resources.getString(R.string.lbl_brag_battle_lost)
                }
            } else {
                if (activity != null) {
                    messageHeader?.text = activity.resources.getString(R.string.lbl_brag_battle_owner_lost)
                }
            }
        }


        bragWinners = sheetView!!.findViewById(R.id.brag_winners_button)
        bragLosers = sheetView!!.findViewById(R.id.brag_losers_button)
        bragOwner = sheetView!!.findViewById(R.id.brag_owner_button)
        val messageLayout = sheetView!!.findViewById<LinearLayout>(R.id.bottom_sheet_brag_messages)
        linearLayoutCustomizeMessage = sheetView!!.findViewById(R.id.messageCustomize)
        messageHint = sheetView!!.findViewById(R.id.txt_brag_battle_hint)

        // Everything below the category buttons starts hidden and is shown in stages: the preset
        // rows on a category click, then the hint and the custom-message section in setupView.
        bragOwner!!.visibility = View.GONE
        messageLayout.visibility = View.GONE
        linearLayoutCustomizeMessage!!.visibility = View.GONE
        messageHint!!.visibility = View.GONE

        //not show brag owner button to the battle author
        if (!isOwner) {
            bragOwner!!.visibility = View.VISIBLE
        }

        // Winners category: this button turns green and the other two turn red. In all four
        // owner/winner branches below, the rows get the msg_brag_winning_1..3 strings.
        bragWinners!!.setOnClickListener {
            messageLayout.visibility = View.VISIBLE

            // Colours are applied only when both the activity and the stored application context
            // exist.
            if (activity != null) {
                context?.let { it1 -> bragWinners!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_green)) }
            }
            if (activity != null) {
                context?.let { it1 -> bragLosers!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }
            }
            if (activity != null) {
                context?.let { it1 -> bragOwner!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }
            }
            if (isOwner) {
                if (winnerBattle) {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage!!.text = activity.resources.getString(R.string.msg_brag_winning_1)
                    if (activity != null) secondMessage!!.text = activity.resources.getString(R.string.msg_brag_winning_2)
                    if (activity != null) thirdMessage!!.text = activity.resources.getString(R.string.msg_brag_winning_3)

                } else {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_winning_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_winning_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_winning_3)


                }
            } else {
                if (winnerBattle) {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_winning_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_winning_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_winning_3)

                } else {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_winning_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_winning_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_winning_3)
                }
            }
            // Only on API 19 and above is setupView called. The status string "brag_winners" is
            // passed through to getUsersForBrag with each send.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setupView("brag_winners", sheetView, activity, isOwner, battle)
            }
        }
        // Losers category. The rows get msg_brag_losing_1..3 in every case except a non-owner on a
        // lost battle, who gets msg_brag_owner_losing_1..3 (see the last branch).
        bragLosers?.setOnClickListener {
            messageLayout.visibility = View.VISIBLE
            if (activity != null) {
                context?.let { it1 -> bragLosers!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_green)) }
            }
            if (activity != null) {
                context?.let { it1 -> bragWinners!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }
            }
            if (activity != null) {
                context?.let { it1 -> bragOwner?.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }
            }

            firstMessage = sheetView!!.findViewById(R.id.firstMessage)
            secondMessage = sheetView!!.findViewById(R.id.secondMessage)
            thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)

            if (isOwner) {
                if (winnerBattle) {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_losing_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_losing_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_losing_3)


                } else {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_losing_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_losing_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_losing_3)

                }
            } else {
                if (winnerBattle) {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_losing_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_losing_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_losing_3)

                } else {
                    firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                    secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                    thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                    // Non-owner with winnerBattle=false: the losers button shows the same texts as
                    // the owner button does for a lost battle.
                    if (activity != null) firstMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_1)
                    if (activity != null) secondMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_2)
                    if (activity != null) thirdMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_3)


                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setupView("brag_losers", sheetView, activity, isOwner, battle)
            }

        }

        // Owner category, reachable only by non-owners because the button stays GONE for the
        // author. The rows get msg_brag_owner_winning_* when winnerBattle is true and
        // msg_brag_owner_losing_* otherwise.
        bragOwner!!.setOnClickListener {
            messageLayout.visibility = View.VISIBLE
            if (activity != null) {
                context?.let { it1 -> bragWinners!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }
                context?.let { it1 -> bragLosers!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_red)) }

                context?.let { it1 -> bragOwner!!.setBackgroundColor(ContextCompat.getColor(it1, R.color.main_green)) }

            }
            if (winnerBattle) {
                firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                if (activity != null) {
                    firstMessage?.text = activity.resources.getString(R.string.msg_brag_owner_winning_1)
                    secondMessage?.text = activity.resources.getString(R.string.msg_brag_owner_winning_2)
                    thirdMessage?.text = activity.resources.getString(R.string.msg_brag_owner_winning_3)
                }
            } else {
                firstMessage = sheetView!!.findViewById(R.id.firstMessage)
                secondMessage = sheetView!!.findViewById(R.id.secondMessage)
                thirdMessage = sheetView!!.findViewById(R.id.thirdMessage)
                if (activity != null) {
                    firstMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_1)
                    secondMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_2)
                    thirdMessage?.text = activity.resources.getString(R.string.msg_brag_owner_losing_3)
                }
            }
            // Sends with status "brag_owner" under the same API-level condition as the other two
            // categories.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setupView("brag_owner", sheetView, activity, isOwner, battle)
            }

        }
    }

    /**
     * Clears every view reference so the object no longer holds the dismissed sheet's views.
     * context, session, battleId and winnerBattle are kept, which lets callbacks that finish after
     * dismissal still use context and session.
     */
    private fun releaseSheet() {
        mBottomSheetDialog = null
        sheetView = null
        bragWinners = null
        bragLosers = null
        bragOwner = null
        customizeMessage = null
        sendMessage = null
        firstMessage = null
        secondMessage = null
        thirdMessage = null
        messageHeader = null
        messageHint = null
        firstMessageLayout = null
        secondMessageLayout = null
        thirdMessageLayout = null
        linearLayoutCustomizeMessage = null
    }

    /**
     * Enables the send button and sets its red background only when the typed text is longer than
     * the minimum; otherwise it disables the button and makes it gray. It returns the same
     * decision. For example, a 6-character text gives false and a 7-character text gives true.
     * sendMessage must already be set by setupView, or the !! throws.
     */
    internal fun checkSendButtonStatus():Boolean
    {
        var buttonEnabled = false
        // If customizeMessage is null, text.toString() yields "null" (length 4), so the button
        // ends up disabled.
        if(customizeMessage?.text.toString().length>MINCUSTOMIZEMESSAGELENGTH.toInt()){
            buttonEnabled = true
            sendMessage!!.isEnabled = true
            sendMessage!!.setBackgroundResource(R.drawable.button_red);
        }else{
            buttonEnabled = false
            sendMessage!!.isEnabled = false
            sendMessage!!.setBackgroundResource(R.drawable.button_gray);
        }

        return buttonEnabled

    }
    /**
     * Called on every category click. It looks up the send, text and row views again and replaces
     * the row and send click listeners. Each call adds one more TextWatcher to the text box, so
     * after n category clicks n watchers run on each edit. isOwner is not read here.
     */
    fun setupView(status: String, v: View?, activity: Activity?, isOwner: Boolean?, battle: Battle) {

        //make linear layouts visible
        messageHint?.visibility = View.VISIBLE
        // The message hint and the custom-message section become visible only at this stage, after
        // a category has been chosen.
        linearLayoutCustomizeMessage?.visibility = View.VISIBLE
        sendMessage = v!!.findViewById(R.id.brag_send_button)
        customizeMessage = v.findViewById(R.id.battlebragtext)
        // The typeface is applied only when the application instance exists.
        if (AppController.instance != null) AppController.instance!!.setTypeface(customizeMessage)
        // Updates the counter once before any typing, so it reflects whatever text is already in
        // the box.
        Helper.updateTextLength(v.findViewById(R.id.txt_counter_message), customizeMessage!!, MAXCUSTOMIZEMESSAGELENGTH);
        firstMessageLayout = v.findViewById(R.id.linearLayout1)
        secondMessageLayout = v.findViewById(R.id.linearLayout2)
        thirdMessageLayout = v.findViewById(R.id.linearLayout3)

        // Sends the text currently shown in the first row, which the category listener filled just
        // before. The sheet is dismissed right away without waiting for the reply, so the callback
        // usually runs after releaseSheet. It uses the kept context and session fields, plus
        // clickedView captured here.
        firstMessageLayout?.setOnClickListener { clickedView ->


            val message = firstMessage?.text.toString()
            activity?.let { VolleyHelper.getUsersForBrag(it.applicationContext, message, battle, status, session, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val jObj = JSONObject(result)
                        // A reply that is not valid JSON, or has no "msg" key, throws
                        // JSONException. It is caught and printed, and no brag status is set.
                        val msg = jObj.getString("msg")
                        // Any msg other than "no_user_found" counts as users found and triggers
                        // setGetBragStatus, with the two false flags, a null argument and a true
                        // final flag.
                        if (msg != "no_user_found") {
                            VolleyHelper.setGetBragStatus(context, battle, false, false, clickedView, null, session, true)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            })
            }
            // Dismissing fires the listener set in bragBattlePopup, which clears the shared view
            // fields.
            mBottomSheetDialog?.dismiss()
        }

        // Same flow as the first row, using the second row's text.
        secondMessageLayout?.setOnClickListener { clickedView ->

            val message = secondMessage?.text.toString()
            activity?.let { VolleyHelper.getUsersForBrag(it.applicationContext, message, battle, status, session, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val jObj = JSONObject(result)
                        val msg = jObj.getString("msg")
                        if (msg != "no_user_found") {
                            VolleyHelper.setGetBragStatus(context, battle, false, false, clickedView, null, session, true)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            })
            }
            mBottomSheetDialog?.dismiss()
        }

        // Same flow as the first row, using the third row's text.
        thirdMessageLayout?.setOnClickListener{ clickedView ->

            val message = thirdMessage?.text.toString()
            activity?.let { VolleyHelper.getUsersForBrag(it.applicationContext, message, battle, status, session, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val jObj = JSONObject(result)
                        val msg = jObj.getString("msg")
                        if (msg != "no_user_found") {
                            VolleyHelper.setGetBragStatus(context, battle, false, false, clickedView, null, session, true)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            })
            }
            mBottomSheetDialog?.dismiss()
        }

        // Only afterTextChanged does work. The other two callbacks are required by the interface.
        customizeMessage?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // After each edit, the counter is refreshed and the send button's enabled state and
            // colour are recomputed from the new length.
            override fun afterTextChanged(s: Editable?) {
                Helper.updateTextLength(v.findViewById(R.id.txt_counter_message), customizeMessage!!, MAXCUSTOMIZEMESSAGELENGTH);
                checkSendButtonStatus()
            }

        })

        /*
        use text msg user input in text box for all types of
        brag battle status
         */
        sendMessage?.setOnClickListener {  clickedView ->

            val message = customizeMessage?.text.toString()
            // The request goes out before the length check below, using whatever text is in the
            // box. A null box sends the string "null".
            activity?.let {
                VolleyHelper.getUsersForBrag(it.applicationContext, message, battle, status, session, object : VolleyCallback{
                    override fun onSuccess(result: String) {
                        try {
                            val jObj = JSONObject(result)
                            val msg = jObj.getString("msg")
                            if (msg != "no_user_found") {
                                VolleyHelper.setGetBragStatus(context, battle, false, false, clickedView, null, session, true)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                })
            }
            // Dismisses only when the text is longer than the minimum. With 6 or fewer characters
            // the request above has still been sent, but the sheet stays open and the button is
            // updated to disabled.
            if(checkSendButtonStatus())
            {
                mBottomSheetDialog?.dismiss()

            }
        }

    }

}
