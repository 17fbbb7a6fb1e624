/*
 * Lets a signed-in user ask the server to delete their account, or cancel a deletion already
 * requested. On create, the activity asks the server for the list of closing reasons and adds them
 * as radio buttons. It then waits for clicks on the delete and logout buttons. While the companion
 * flag isAlreadyDeleted is false, the delete button checks the chosen reason, posts the deletion,
 * removes the Firebase user and logs out. While the flag is true, the same button posts a
 * cancellation, restores the login and opens MainActivity. The reasons request must have finished
 * before a reason can be checked, because the last loaded reason is treated as the free-text
 * "other" choice.
 */
package com.alrafen.sociabatt.preferences

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.CloseAccountReason
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.BaseActivity
import com.alrafen.sociabatt.view.MainActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * One activity serves both modes; onClick uses isAlreadyDeleted to pick between deleteAccount and
 * cancelDeletion.
 */
class DeleteAccountActivity : BaseActivity(), View.OnClickListener {
    /**
     * Used only after the server confirms a deletion, to delete the currently signed-in Firebase
     * user.
     */
    private lateinit var auth: FirebaseAuth
    var session: SessionManager? = null

    private var radioGroup: RadioGroup? = null
    private var btnDelete: TextView? = null
    private var btnLogout: TextView? = null
    private var etPassword: TextView? = null
    private var textView5: TextView? = null
    private var txtPasswordHint: TextView? = null
    private var etOtherReason: EditText? = null
    /**
     * Filled in server order by getCloseAccountReasons, leaving out the reason with id 1; its last
     * entry is the reason that reveals etOtherReason and requires typed text.
     */
    private var lsReasons: ArrayList<CloseAccountReason>? = null
    var pDialog: ProgressDialog? = null
    var db: SQLiteHandler? = null
    /**
     * Holds the checked radio button id; because each button id is set to its reason id, this is
     * the reason id sent as reason_id.
     */
    var reasonId: Int = 0
    /**
     * Set by setCloseAccountReason to the button label, or to the typed text when the last reason
     * is chosen; sent as close_reasons.
     */
    var finalNameReason: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)

        // Session and database handlers are created here because Helper.logoutUser needs both.
        auth = FirebaseAuth.getInstance()
        // Session manager
        session = SessionManager(applicationContext)
        // SQLite database handler
        db = SQLiteHandler(applicationContext)
        radioGroup = findViewById<View>(R.id.radioGroup) as RadioGroup?
        etOtherReason = findViewById<View>(R.id.etOtherReason) as EditText?
        btnDelete = findViewById<View>(R.id.btn_delete_account) as TextView?
        btnLogout = findViewById<View>(R.id.btn_logout) as TextView?
        etPassword = findViewById<View>(R.id.input_password) as TextView?
        textView5 = findViewById<View>(R.id.textView5) as TextView?
        txtPasswordHint = findViewById<View>(R.id.txt_hint_password) as TextView?
        btnDelete?.setOnClickListener(this)
        btnLogout?.setOnClickListener(this)
        setupActionBar()

        //Set text for radioButton
        val post_type = "close_account_reasons"
        // The request is asynchronous, so the radio buttons only appear when the response arrives,
        // after onCreate has returned.
        getCloseAccountReasons(post_type)

        if (radioGroup != null) {
            radioGroup!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

                    // Compares the checked id with the last loaded reason. For example, with
                    // loaded ids 2, 5, 7, checking 7 shows the text field, and checking 5 hides it
                    // and clears any typed text so it cannot be sent later.
                    if (checkedId == lsReasons!![lsReasons!!.size - 1].id) {
                        if (etOtherReason != null) {
                            etOtherReason!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (etOtherReason != null) {
                            etOtherReason!!.visibility = View.GONE
                            etOtherReason!!.setText("")
                        }
                    }
                }
            })
        }
        // isAlreadyDeleted lives in the companion object, so reopening the activity after a
        // deletion in the same process goes straight to the cancel-deletion layout.
        Helper.forceHideKeyboard(window)
        if (isAlreadyDeleted) {
            layoutChanges()
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * super is not called, so the back key does nothing once a deletion is pending; the user must
     * cancel the deletion or log out to leave.
     */
    override fun onBackPressed() {

        if (!isAlreadyDeleted) {
            finish()
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_delete_account) {
            val bundle1 = Bundle()
            // The flag is logged as the string "true" or "false".
            bundle1.putString("is_already_deleted", isAlreadyDeleted.toString())
            Helper.setFirebaseLogEvent("deleted_account", bundle1)

            if (!isAlreadyDeleted) {
                // The trim lambda removes leading and trailing spaces and control characters.
                val password = etPassword?.text.toString().trim { it <= ' ' }
                //Get current logged in user
                val userId = session!!.userId
                if (userId != null) {
                    val uid = userId.toInt()
                    val post_type = "delete_account"

                    deleteAccount(uid, post_type, password)
                }
            } else {
                //Get current logged in user
                val userId = session!!.userId
                if (userId != null) {
                    val uid = userId.toInt()
                    val post_type = "cancel_deletion_account"

                    cancelDeletion(uid, post_type)
                }

            }
        }
        if (view.id == R.id.btn_logout) {
            if (session != null && db != null) {
                Helper.logoutUser(session!!, db!!, this, AppController.context)
            }
        }
    }

    /**
     * request account deletion on server
     */
    private fun deleteAccount(uid: Int, post_type: String, password: String) {
        // When validation fails, setCloseAccountReason has already shown a toast and no request is
        // sent.
        if(setCloseAccountReason()){
        // Showing progress spinner
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
            this,
            applicationContext.resources.getString(R.string.lbl_deleting)
        )
        // Tag used to cancel the request
        val cancel_req_tag = "req_load_profile"


        val strReq = object : StringRequest(
            Request.Method.POST, AppConfig.URL_SETTINGS,
            Response.Listener { response ->
                pDialog!!.dismiss()
                try {
                    val jObj = JSONObject(response)
                    // When error is true, the user sees the invalid-password message. When error
                    // is false but isDeleted is not 1, nothing is shown after the spinner closes.
                    val error = jObj.getBoolean("error")

                    if (!error) {
                        val isDeleted = jObj.getInt("isDeleted")
                        if (isDeleted == 1) {
                            // The status is stored in the session before the dialog triggers a
                            // logout.
                            session!!.userStatus = "3"
                            //Delete user account on firebase (none is signed in after a cancelled deletion)
                            auth.currentUser?.delete()
                                ?.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Log.d(TAG, "User account deleted.")
                                    }
                                }
                            // Only the dialog's OK button sets the flag, switches the layout and
                            // logs out; until it is pressed, the activity keeps its deletion form.
                            MaterialDialog.Builder(this)
                                .content(applicationContext.resources.getString(R.string.msg_deleted))
                                .positiveText(applicationContext.resources.getString(R.string.lbl_ok)) // text for positive button
                                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                    isAlreadyDeleted = true
                                    layoutChanges()
                                    if (db != null) {
                                        Helper.logoutUser(session!!, db!!, this, AppController.context)
                                    }
                                })
                                .show()
                        }
                    } else {
                        val message = getApplicationContext().resources.getString(R.string.msg_invalid_password)
                        Helper.showToast(getApplicationContext(), message, Toast.LENGTH_LONG)
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Malformed JSON is wrapped in a ParseError so it goes through the same
                    // error-to-text helper as network errors.
                    val errorReportDisplayed = Helper.volleyHandlerErrors(ParseError(e))
                    Helper.showSnackBar(this, errorReportDisplayed, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                    })
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, "profile Error: " + error.message)
                // Any network or server error also logs the user out once the snackbar is shown.
                val errorReportDisplayed = Helper.volleyHandlerErrors(error)
                pDialog!!.dismiss()
                Helper.showSnackBar(this, errorReportDisplayed, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                })
                //Log Out
                if (session != null && db != null) {

                    Helper.logoutUser(session!!, db!!, this, AppController.context)

                }


            }) {

            /**
             * Passing the request parameters
             * */
            override fun getParams(): Map<String, String?> {
                // Uses "dv" as the app language when no preference is stored.
                val language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                val params = HashMap<String, String?>()
                // Posting parameters to post_type url
                params["uid"] = uid.toString()
                params["email"] = session!!.userEmail
                params["post_type"] = post_type
                params["password"] = password
                // finalNameReason and reasonId are current here because setCloseAccountReason ran
                // just before the request was queued.
                params["close_reasons"] = finalNameReason
                params["reason_id"] = reasonId.toString()
                params["app_lang"] = language
                params["device_lang"] = Helper.deviceLanguage
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, cancel_req_tag)
        }
    }

    /**
     * Each call starts lsReasons again with an empty list. The snackbar's retry action calls this
     * method again with the same post_type.
     */
    private fun getCloseAccountReasons(post_type: String) {
        lsReasons = ArrayList<CloseAccountReason>()
        val strReq = object : StringRequest(
            Request.Method.POST, AppConfig.URL_SETTINGS,
            Response.Listener { response ->
                try {
                    val jObj = JSONObject(response)
                    // checking for error node in json
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        // Each element must have id, name and status, or a JSONException ends the
                        // loop; reasons read before the failing element stay in the list and on
                        // screen.
                        val jLsArray = jObj.getJSONArray("close-accounts-reasons")
                            for (i in 0 until jLsArray.length()) {

                                val jLsobj = jLsArray.getJSONObject(i)
                                val closeAccountReason = CloseAccountReason(
                                    jLsobj.getInt("id"),
                                    jLsobj.getString("name"),
                                    jLsobj.getInt("status"))

                                // The reason with id 1 is neither stored nor shown, so the user
                                // can never pick it.
                                if (closeAccountReason.id != 1) {
                                    lsReasons!!.add(closeAccountReason)
                                    //dynamically Radio buttons:
                                    val rb = AppCompatRadioButton(this)
                                    // Using the reason id as the view id is what lets the group's
                                    // checked id be sent as reason_id and compared with the
                                    // entries in lsReasons.
                                    rb.id = closeAccountReason.id
                                    rb.text = closeAccountReason.name
                                    radioGroup?.addView(rb)

                                }
                            }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e(TAG, "reasons Error: " + error.message)
                val errorReportDisplayed = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(this, errorReportDisplayed, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                    // The retry action simply runs the same reasons request again.
                    getCloseAccountReasons(post_type)
                })
            })
        {
            // Set params
            override fun getParams(): Map<String, String> {
                // Posting parameters to post_type url
                val params = HashMap<String, String>()
                params["post_type"] = post_type
                return params
            }
        }
        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "close_account_reasons")

    }

    /**
     * Returns true only when a reason is chosen and, for the last reason, text was typed; it sets
     * reasonId and finalNameReason as side effects.
     */
    private fun setCloseAccountReason(): Boolean {
        var other_reason_name: String? = null

        // checkedRadioButtonId gives -1 when nothing is checked; the fallback 0 applies only when
        // radioGroup is null.
        reasonId = radioGroup?.checkedRadioButtonId ?: 0

        val selectedRadioButton: Int

        if (reasonId != -1) { // -1 means no radio button is selected
            selectedRadioButton = reasonId
            val rbSelectedName = findViewById<View>(selectedRadioButton) as RadioButton
            // Reads the label from the button view found by the checked id.
            var nameReason = rbSelectedName.text as String

            // For example, with lsReasons ids [2, 5, 7] and button 7 checked, the typed text
            // replaces the label; with button 5, the label of button 5 is used.
            val lastRadioButtonId = lsReasons!![lsReasons!!.size - 1].id
            if (lastRadioButtonId == reasonId) {
                val other_reason = etOtherReason?.text.toString()
                //Check the other reason text was filled in
                var checkOtherReason: Boolean? = null
                if (etOtherReason != null) {
                    checkOtherReason =
                        InputValidation.hasText(etOtherReason!!)
                }
                // A blank other-reason field shows a toast and stops the deletion by returning
                // false.
                if (checkOtherReason!!) {
                    nameReason = other_reason
                } else {
                    other_reason_name = AppController.context?.resources?.getString(R.string.msg_explain_other_reason)
                    Helper.showToast(applicationContext, other_reason_name, Toast.LENGTH_LONG)
                    return false
                }
            }
            finalNameReason = nameReason

        } else {
            other_reason_name = AppController.context?.resources?.getString(R.string.msg_reason_not_selected)
            Helper.showToast(applicationContext, other_reason_name, Toast.LENGTH_LONG)
            return false
        }
        return true
    }


    /**
     * Posts only uid, post_type and the languages; no password or reason is sent for a
     * cancellation.
     */
    private fun cancelDeletion(uid: Int, post_type: String) {
        // Tag used to cancel the request
        val cancel_req_tag = "cancel_deleting_account"

        val strReq = object : StringRequest(
            Request.Method.POST, AppConfig.URL_SETTINGS,
            Response.Listener { response ->
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")

                    if (!error) {
                        // Success restores the login and clears the flag before opening
                        // MainActivity and finishing, so back cannot return to the cancel layout.
                        session!!.setLogin(true)
                        val msg = resources.getString(R.string.msg_cancel_deleted)
                        Helper.showToast(applicationContext, msg, Toast.LENGTH_LONG)
                        isAlreadyDeleted = false
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        // When error is true, this path shows the same msg_invalid_password text
                        // as the deletion path.
                        val message = applicationContext.resources.getString(R.string.msg_invalid_password)
                        Helper.showToast(applicationContext, message, Toast.LENGTH_LONG)
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, "profile Error: " + error.message)
                val errorReportDisplayed = Helper.volleyHandlerErrors(error)

                // The snackbar's retry action is empty, and unlike the deletion path, this error
                // path does not log the user out.
                Helper.showSnackBar(this, errorReportDisplayed, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                })


            }) {

            /**
             * Passing the request parameters
             * */
            override fun getParams(): Map<String, String> {
                val language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                val params = HashMap<String, String>()
                // Posting parameters to post_type url
                params["uid"] = uid.toString()
                params["post_type"] = post_type
                // The non-null assertion throws if loadSharedPreference returns null.
                params["app_lang"] = language!!
                params["device_lang"] = Helper.deviceLanguage
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, cancel_req_tag)
    }


    /**
     * Switches the screen to the pending-deletion mode by hiding the reason, password and hint
     * views, showing logout and relabelling the delete button; nothing reverses it, because the
     * cancel path finishes the activity instead.
     */
    fun layoutChanges() {
        textView5?.visibility = View.GONE
        etPassword?.hint = ""
        etPassword?.visibility = View.GONE
        radioGroup?.visibility = View.GONE
        txtPasswordHint?.visibility = View.GONE

        btnLogout?.visibility = View.VISIBLE
        btnDelete?.text = applicationContext.resources.getString(R.string.lbl_cancel_deletion)
    }


    companion object {

        private val TAG = "DeleteAccountActivity"
        /**
         * Shared by the whole process: deleteAccount's dialog sets it to true and cancelDeletion
         * sets it to false; it is not saved, so it resets to false when the process restarts.
         */
        var isAlreadyDeleted = false
    }
}
