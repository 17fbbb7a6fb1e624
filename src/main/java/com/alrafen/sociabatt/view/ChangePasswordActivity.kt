/*
 * Lets a signed-in user change their password, set one for the first time after a Google or
 * Facebook sign-in, or request a reset by email. onCreate binds the three password fields with
 * live validation and reads the fbid, googleid and password extras, preferring a non-empty stored
 * session password. Those values choose between the first-time and change modes. The save menu
 * item validates the fields, then posts one of two requests to AppConfig.URL_RESETPASSWORD, told
 * apart by post_type. On success the session password is overwritten and MainActivity starts. The
 * change path also re-authenticates and updates the Firebase user, and the reset link posts a
 * separate request for the session email.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Deprecation warnings are suppressed for the whole class; the blocking spinner is a
 * ProgressDialog, which is a deprecated platform class.
 */
@Suppress("DEPRECATION")
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set to the application context cast to AppController; onCreate registers this activity as
     * its currentActivity.
     */
    var myAppGlobal: AppController? = null

    private lateinit var auth: FirebaseAuth

    /**
     * Supplies the user id, email and stored password that all three requests read, and receives
     * the new password after a successful save.
     */
    private var session: SessionManager? = null
    /**
     * Each request replaces this before it is queued, so that request's listeners dismiss the
     * spinner it opened.
     */
    private var pDialog: ProgressDialog? = null

    /**
     * Bound in changePasswordView; the current-password field is hidden in first-time mode because
     * that path sends no current password.
     */
    private var etPassword: EditText? =null
    private var etNewPassword: EditText? = null
    private var etRetypPassword: EditText? = null
    private var linkReset: TextView? = null

    /**
     * Written only by a successful reset response, from the reset message formatted with the
     * session email.
     */
    private var responseMsg: String = ""

    /**
     * These three values come from the launch intent and decide the mode, both in onCreate and
     * again when saving.
     */
    private var fbid: String? = null
    private var googleid: String? = null
    private var password: String? = null

    companion object {
        const val TAG = "ChangePasswordActivity"
        /**
         * Passed as the limit string to Helper.updateTextLength for each of the three character
         * counters.
         */
        const val MAXLENGTH = "20"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // [START initialize_auth]
        auth = FirebaseAuth.getInstance()
        // [END initialize_auth]
        // Login Session Manager
        session = SessionManager(applicationContext)
        // Prograss dialog
        pDialog = ProgressDialog(this)
        // The placeholder dialog cannot be cancelled; every request later swaps in a dialog from
        // ProgressDialogsUtils.
        pDialog!!.setCancelable(false)
        setupActionBar()
        myAppGlobal = applicationContext as AppController?
        myAppGlobal?.currentActivity = this


        // Must run before the extras block below, because that block hides etPassword, which is
        // only bound here.
        changePasswordView()


        //  Link to Reset password
        linkReset = findViewById(R.id.link_reset)

        // findViewById returns null when the layout has no such view, so the listener is attached
        // only if the link exists.
        if (linkReset != null){
            linkReset!!.setOnClickListener(this)
        }

    // check if have extras
    val extras = intent.extras!!

    if (extras != null) {
        fbid = extras.getString("fbid")
        googleid = extras.getString("googleid")
        password = extras.getString("password")

        // A non-empty stored password overrides the extra. A user who already has one therefore
        // takes the normal change path, even when the intent passed "".
        if (session!!.password != ""){
            password = session!!.password
        }
        //If login with google or facebook and password == ""
        if (googleid != "" && password == "" || (fbid != "" && password == "")) {
            // && binds tighter than ||, so the field hides when password is exactly "" and either
            // id is not "". A missing id extra is null, which differs from "", so it still counts
            // as an id. A null password is not "", so the field stays. Example: googleid "123"
            // with password "" hides it.
            etPassword?.visibility = View.GONE
            // The counter is hidden together with the field so no stray length label remains.
            val txtCounterPassword =  findViewById<TextView>(R.id.txt_counter_password)
            txtCounterPassword.visibility = View.GONE
        }
    }
    }

    override fun onClick(view: View) {

        when (view.id) {

            R.id.link_reset -> {
                // The link is hidden so it cannot be tapped again while the reset runs; nothing in
                // this class shows it again.
                linkReset?.visibility = View.GONE
                // The reset targets the email stored in the session, not any typed value.
                submitResetForm(session!!.userEmail)
            }
        }
    }
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.change_password_menu, menu)
        return true
    }
    override fun onSupportNavigateUp(): Boolean {
        finish()
        // finish is called first and the keyboard is hidden afterwards; returning true marks the
        // up navigation as handled.
        Helper.hideKeyboard(this@ChangePasswordActivity)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the save item is acted on; the super result is returned for every item, including a
        // handled save.
        val id = item.itemId

        if (id == R.id.action_save_profile) {
            Helper.hideKeyboard(this@ChangePasswordActivity)
            // Nothing is sent unless checkValidation passes. Whether the new and retyped values
            // match is only checked later, in the response listeners.
            if (checkValidation()) {

            // trim with it <= ' ' strips leading and trailing spaces and control characters, so "
            // abc\t" is sent as "abc".
            val currentPassword = etPassword?.text.toString().trim { it <= ' ' }
            val newPassword = etNewPassword?.text.toString().trim { it <= ' ' }
            val retryPassword = etRetypPassword?.text.toString().trim { it <= ' ' }

            // This is the same mode test as in onCreate; the first-time request carries no current
            // password.
            if (googleid != "" && password == "" || (fbid != "" && password == "")) {
                val userId = session!!.userId
                // A null user id sends nothing and shows no message.
                if (userId != null) {
                    saveNewPasswordFirstTime(userId.toInt(), session!!.userEmail, newPassword, retryPassword, "save_firsttime_password")
                }
            }else {
                // save new password
                val userId = session!!.userId
                if (userId != null) {
                    // post_type "save_new_password" and "save_firsttime_password" let the one URL
                    // tell the two saves apart.
                    saveNewPassword(userId.toInt(), session!!.userEmail, currentPassword, newPassword, retryPassword, "save_new_password")
                }
            }
            }

        }
        return super.onOptionsItemSelected(item)
    }

   /**
     *
     *
     * Validating form
     */
    private fun changePasswordView() {
        etPassword = findViewById(R.id.input_current_password)
        etNewPassword = findViewById(R.id.input_new_password)
        etRetypPassword = findViewById(R.id.input_retype_password)

        // Typefaces are applied only when the shared AppController instance exists.
        if (null != AppController.instance) {
            AppController.instance!!.setTypeface(etPassword)
            AppController.instance!!.setTypeface(etNewPassword)
            AppController.instance!!.setTypeface(etRetypPassword)
        }

        // Validate current password
        etPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // After every edit, the field is re-validated and its length counter refreshed.
            override fun afterTextChanged(s: Editable) {
                InputValidation.hasText(etPassword!!)

                var txtCounterPassword =  findViewById<TextView>(R.id.txt_counter_password)
                Helper.updateTextLength(txtCounterPassword, etPassword!!, MAXLENGTH)
            }
        })

        // Validate new password
        etNewPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                InputValidation.hasText(etNewPassword!!)
                // Typing checks the new password against the same minimum of 6 that
                // checkValidation uses.
                InputValidation.isLenghtShort(etNewPassword!!, 6)
                var txtCounterNewPassword =  findViewById<TextView>(R.id.txt_counter_new_password)
                Helper.updateTextLength(txtCounterNewPassword, etNewPassword!!, MAXLENGTH)
            }
        })

        // Validate retyped password
        etRetypPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                InputValidation.hasText(etRetypPassword!!)
                var txtCounterRetypePassword =  findViewById<TextView>(R.id.txt_counter_retype_password)
                Helper.updateTextLength(txtCounterRetypePassword, etRetypPassword!!, MAXLENGTH)
            }
        })
    }

    /**
     * Every check runs even after an earlier one fails, so all fields are validated in one tap.
     * The current password is skipped only when password is exactly "", so a null password still
     * requires it. Both new fields must pass hasText and isLenghtShort with 6.
     */
    private fun checkValidation(): Boolean {

        var ret = true

        if (password != ""){
            if (!InputValidation.hasText(etPassword!!)) ret = false
        }

        if (!InputValidation.hasText(etNewPassword!!)) ret = false

        if (!InputValidation.hasText(etRetypPassword!!)) ret = false

        if (!InputValidation.isLenghtShort(etRetypPassword!!, 6)) ret = false

        if (!InputValidation.isLenghtShort(etNewPassword!!, 6)) ret = false

        if (!InputValidation.isLenghtShort(etRetypPassword!!, 6)) ret = false

        return ret
    }

    /**
     * Posts uid, email, current_password, new_password, retry_password,
     * post_type, app_lang and device_lang to the reset password URL.
     * **/
    private fun saveNewPassword(uid: Int, email: String?, currentPassword: String?, newPassword: String?, retryPassword: String?, postType: String?) {
        // Tag used to cancel the request
        val cancel_req_tag = "req_save_password"

        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_saving_password))

        // The parameters come from getParams, which Volley calls when it builds the request body.
        val strReq = object : StringRequest(Request.Method.POST, AppConfig.URL_RESETPASSWORD,
                Response.Listener{ response ->
                    // The response carries the new password, so its body is not logged
                    Log.d(TAG, "load  Response received")
                    // The spinner is dismissed before parsing, so it closes even if the JSON is
                    // malformed.
                    pDialog!!.dismiss()
                    try {
                        val jObj = JSONObject(response.toString())
                        // getBoolean throws JSONException when "error" is missing; the catch below
                        // only logs, so the user sees nothing.
                        val error = jObj.getBoolean("error")

                        if (!error) {
                            val newPasswordTxt = etNewPassword?.text.toString()
                            val newPasswordTxtConfirm = etRetypPassword?.text.toString()

                            // The raw, untrimmed field text is compared as it reads when the
                            // response arrives. On a mismatch, only the msg_pass_matched toast is
                            // shown, and neither Firebase nor the session is touched.
                            if (newPasswordTxt == newPasswordTxtConfirm) {

                                // Firebase and the session both receive the server's new_password
                                // value, not the typed text.
                                val newPasswordSaved = jObj.getString("new_password")

                                // Re-authenticate with Firebase
                                val user = auth.currentUser
                                // The email comes from the Firebase user. The credential's
                                // password is the session value read before the overwrite further
                                // down, so it still holds the old password.
                                var email: String = user?.email!!

                                // Get auth credentials from the user for re-authentication.
                                val credential = EmailAuthProvider.getCredential(email, session!!.password)

                                user?.reauthenticate(credential)
                                        ?.addOnCompleteListener { Log.d(TAG, "User re-authenticated.") }

                                // After change password at Webserver Changing User Password Firebase
                                user?.updatePassword(newPasswordSaved)
                                        ?.addOnCompleteListener {task ->
                                            if (task.isSuccessful) {
                                                // A message is logged only on success; a failure of
                                                // either Firebase task shows nothing.
                                                Log.d(TAG, "User password updated." + task.exception)
                                            }
                                        }


                                // After change password from WebServer Updating the new value to be available in the app for other functions().
                                session!!.password = newPasswordSaved

                                //Display  a success message to the user .
                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_password_changed), Toast.LENGTH_LONG)

                                // Launching the main activity
                                val intent = Intent(this@ChangePasswordActivity, MainActivity::class.java)
                                startActivity(intent)
                                // finish removes this screen so Back from MainActivity does not
                                // return to it.
                                finish()
                            } else {
                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_pass_matched), Toast.LENGTH_LONG)

                            }
                        } else {
                            // Error occurred in save password. Get the error
                            // message
                            val errorMsg = jObj.getString("error_msg")
                            // Only the two known error codes get a message; getString throws when
                            // error_msg is missing, and that ends in the logging catch.
                            if (errorMsg == "password_not_matched") {
                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_pass_matched), Toast.LENGTH_LONG)

                            }
                            if (errorMsg == "wrong_current_password") {
                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_wrong_current_password), Toast.LENGTH_LONG)

                            }
                        }
                    } catch (e: JSONException) {
                        // JSON error
                        e.printStackTrace()
                        Log.d(TAG, "sqlite  error : " + e.message)

                    }

                },
                Response.ErrorListener{ error ->
                    Log.e(TAG, "onErrorResponse  Error: " + error)
                    // Displaying the error massage.
                    Helper.showSnackBar(this@ChangePasswordActivity, (Helper.volleyHandlerErrors(error)), Snackbar.LENGTH_LONG, "action", "", View.OnClickListener {  })
                    // The snackbar is shown before the spinner is dismissed; its action listener
                    // does nothing.
                    pDialog!!.dismiss()
                }

        ) {
            /**
             * Passing the request parameters
             * */
            override fun getParams(): Map<String?, String?> {
                // Read when Volley calls getParams, so it reflects the preference at send time;
                // the !! below requires a non-null result.
                var language: String? = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                val params = HashMap<String?, String?>()
                params["uid"] = uid.toString()
                params["current_password"] = currentPassword
                params["new_password"] = newPassword
                params["retry_password"] = retryPassword
                params["post_type"] = postType
                params["email"] = email
                params["app_lang"] = language!!
                // Sent alongside app_lang, so the server receives both the chosen app language and
                // the device language.
                params["device_lang"] = Helper.getDeviceLanguage()
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        // Caching is off so every attempt reaches the server; with a null AppController.instance,
        // nothing is queued and the spinner stays open.
        AppController.instance?.addToRequestQueue(strReq, cancel_req_tag)
    }

    /**
     * Posts uid, email, new_password, retry_password and post_type
     * to the reset password URL.
     * **/
    private fun saveNewPasswordFirstTime(uid: Int, email: String?, newPassword: String?, retryPassword: String?, postType: String?) {
        // Tag used to cancel the request
        val cancel_req_tag = "req_save_password_first_time"

        // This path follows the same flow as saveNewPassword but has no current password and makes
        // no Firebase call.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_saving_password))

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_RESETPASSWORD, Response.Listener<String> { response ->
                    Log.d(TAG, "load  Response: $response")
                    // The dialog is dismissed first, so it closes even when parsing fails.
                    pDialog!!.dismiss()
            try {
                val jObj = JSONObject(response.toString())
                val error = jObj.getBoolean("error")

                if (!error) {

                    val newPasswordTxt = etNewPassword?.text.toString()
                    val newPasswordTxtConfirm = etRetypPassword?.text.toString()


                    // On a match, the session stores the trimmed newPassword argument, because
                    // this response is not read for a password value.
                    if (newPasswordTxt == newPasswordTxtConfirm) {

                        // Display a success message to the user .
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_password_changed), Toast.LENGTH_LONG)

                        // After change password from WebServer Updating the new value to be available in the app for other functions().
                        session!!.password = newPassword!!

                        // Launching the main activity
                        val intent = Intent(this@ChangePasswordActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_pass_matched), Toast.LENGTH_LONG)

                    }
                } else {
                    // Error occurred in save password. Get the error
                    // message
                    val errorMsg = jObj.getString("error_msg")
                    // Only password_not_matched is mapped to a message; any other error code is
                    // silently ignored.
                    if (errorMsg == "password_not_matched") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_pass_matched), Toast.LENGTH_LONG)

                    }

                }
            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
                Log.d(TAG, "sqlite  error : " + e.message)

            }

        }, Response.ErrorListener { error ->
            Log.e(TAG, "onErrorResponse  Error: " + error)
            // Displaying the error massage.
            Helper.showSnackBar(this@ChangePasswordActivity, (Helper.volleyHandlerErrors(error)), Snackbar.LENGTH_LONG, "action", "", View.OnClickListener {  })
            // The snackbar's action listener is empty, so the error is shown without any retry
            // behaviour.
            pDialog!!.dismiss()
        }

        ) {
            /**
             * Passing the request parameters
             */
            override fun getParams(): Map<String?, String?> {
                val params = HashMap<String?, String?>()
                params["uid"] = uid.toString()
                params["new_password"] = newPassword
                params["retry_password"] = retryPassword
                params["post_type"] = postType
                params["email"] = email
                // Unlike the change request, this one sends neither app_lang nor device_lang.
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, cancel_req_tag)
    }

    /**
     * Requests a password reset, posting usernameOrEmail, post_type, app_lang and device_lang
     */
    private fun submitResetForm(usernameOrEmail: String?) {

        // Tag used to cancel the request
        val cancel_req_tag = "req_resetpassword"

        // The spinner uses the resetting label and is dismissed by both listeners below.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_resetting_password))

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_RESETPASSWORD, Response.Listener<String> { response ->
                    Log.d(TAG, "Reset password Response: $response")
                    pDialog!!.dismiss()
            try {
                val jObj = JSONObject(response.toString())
                val error = jObj.getBoolean("error")

                // On success, a dialog states the session email the reset went to; its OK callback
                // only closes it.
                if (!error) {
                    // Show the reset confirmation to the user.
                    responseMsg = String.format(
                            applicationContext.resources.getString(R.string.msg_email_reset_password2),session!!.userEmail)
                    MaterialDialog.Builder(this@ChangePasswordActivity)
                            .content(responseMsg)
                            .positiveText(applicationContext.resources.getString(R.string.lbl_ok))
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->  })
                            .show()
                } else {
                    // Error occurred in password reset. Get the error
                    // message
                    val errorMsg = jObj.getString("error_msg")
                    // account_not_found is shown as a localized message; any other code is shown
                    // to the user as the raw server text.
                    if (errorMsg == "account_not_found") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_account_not_found), Toast.LENGTH_LONG)
                    } else {
                        Helper.showToast(applicationContext, errorMsg, Toast.LENGTH_LONG)
                    }
                }
            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
                Log.d(TAG, "sql password Response : " + e.message)

            }

        }, Response.ErrorListener { error ->
            Log.e(TAG, "Reset password Error: " + error.message)
            // Displaying the error massage.
            Helper.showSnackBar(this@ChangePasswordActivity, (Helper.volleyHandlerErrors(error)), Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {  })
            // The snackbar shows a retry label, but its listener is empty, so tapping it sends
            // nothing.
            pDialog!!.dismiss()
        }

        ) {
            /**
             * Passing the request parameters
             */
            var language: String? = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
            // language is a property of this request object, read once when submitResetForm builds
            // it. saveNewPassword instead reads it inside getParams.
            override fun getParams(): Map<String?, String?> {
                val params = HashMap<String?, String?>()
                params["usernameOrEmail"] = usernameOrEmail
                // post_type is fixed here, so this request never depends on the change or
                // first-time mode.
                params["post_type"] = "reset_password"
                params["app_lang"] = language!!
                params["device_lang"] = Helper.getDeviceLanguage()
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        // The request is queued under its own tag, distinct from the two save requests.
        AppController.instance?.addToRequestQueue(strReq, cancel_req_tag)
    }

}
