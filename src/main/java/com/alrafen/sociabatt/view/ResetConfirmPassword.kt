/*
 * Runs the last step of a password reset that is opened from a link whose query carries the
 * parameters e and token, which onCreate copies into the email and token fields. Right after that
 * it posts the email to the user-profile URL to check the link, then wires the two password
 * fields. The save menu item runs checkValidation and then submitResetPasswordForm, which posts
 * email, typed password, token and languages to the reset URL. On success it stores the returned
 * password in SessionManager, updates the Firebase user's password when one is signed in, opens
 * SocialLoginActivity and finishes.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.app.ProgressDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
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

class ResetConfirmPassword : BaseActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Created in onCreate but replaced by the spinner from ProgressDialogsUtils in
     * submitResetPasswordForm; the error listener of checkResetPassword dismisses whichever
     * instance is current at that moment.
     */
    private var pDialog: ProgressDialog? = null
    private var session: SessionManager? = null
    private var etNewPassword: EditText? = null
    private var etRetypePassword: EditText? = null
    /**
     * Both stay null when the activity starts without intent data, and are then posted as null
     * values by the getParams overrides.
     */
    private var email:String? = null
    private var token:String? = null
    private var myAppGlobal: AppController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_confirm_password)
        auth = FirebaseAuth.getInstance()
        setupActionBar()
        pDialog = ProgressDialog(this)
        pDialog!!.setCancelable(false)
        session = SessionManager(applicationContext)

        // The URI that started the activity; a link carrying e=X&token=Y sets email to X and token
        // to Y, and a missing parameter gives null.
        val data = intent.data


        if (data != null) {
            email= data.getQueryParameter("e")
            val secret = data.getQueryParameter("token")
            token = secret

        }

        // The cast throws if the application object is not an AppController, so after it the value
        // is non-null.
        myAppGlobal = applicationContext as AppController
        if (myAppGlobal != null)
            myAppGlobal!!.currentActivity = this;

        // Both requests and the view setup run on the main thread inside onCreate, and Volley
        // delivers responses on that thread, so the listeners cannot run before the edit texts are
        // assigned.
        checkResetPassword();
        resetPasswordView();
    }

    private fun setupActionBar() {
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }
    /**
     * Creating Resetting menu item
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This menu supplies action_save_password, the only route to submitResetPasswordForm.
        menuInflater.inflate(R.menu.reset_confirm_password_menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // The keyboard is hidden first, and nothing is sent unless every check in
            // checkValidation passes.
            R.id.action_save_password -> {
                // save password
                Helper.hideKeyboard(this)
                // check validation and submit the reset
                if (checkValidation()) {
                    submitResetPasswordForm()
                }
            }
        }
        // Every item, including the save item after it is handled, is also passed to the base
        // class.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Sends the new password together with the reset token to the server
     */
    private fun submitResetPasswordForm() {

        // show resetting progress
        val tag_string_req = "req_reset"

        // Both listeners of this request dismiss this dialog.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_resetting_password))

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_RESETPASSWORD, Response.Listener<String> { response ->
            pDialog!!.dismiss()

            try {
                // The response must be JSON with a boolean error key; a parse failure or missing
                // key lands in the catch below, which only prints the trace while the dialog is
                // already gone.
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")

                if (!error) {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_password_changed), android.widget.Toast.LENGTH_LONG);
                        // The stored password is taken from the server response, not from the edit
                        // text.
                        val new_password =jObj.getString("new_password")
                        val user = auth.currentUser
                        // Signed out (the usual case after a log out): only the server keeps the password
                        if (user != null) {
                            val credential = EmailAuthProvider.getCredential(user.email!!, session!!.password!!)

                            // Re-authenticate with the stored credentials
                            user.reauthenticate(credential)
                                    .addOnCompleteListener { reauth ->
                                        if (reauth.isSuccessful) {
                                            Log.d("ChangePasswordActivity", "User re-authenticated.")
                                        }
                                        // Runs inside the reauthentication callback for either
                                        // outcome of that task; only success is logged.
                                        user.updatePassword(new_password)
                                                .addOnCompleteListener { task ->
                                                    if (task.isSuccessful) {
                                                        Log.d("ChangePasswordActivity", "User password updated." + task.exception)
                                                    }
                                                }
                                    }
                        }
                        // Runs at once, without waiting for the Firebase tasks, which complete
                        // after the activity has been replaced by the login screen.
                        session!!.password = new_password;
                        val intent = Intent(this@ResetConfirmPassword, SocialLoginActivity::class.java)
                        startActivity(intent)

                        finish()
                }else {
                    // Only the codes reset_password and invalid_submittion produce a toast; any
                    // other error_msg leaves the form open with no message.
                    val errorMsg = jObj.getString("error_msg")
                    if (errorMsg == "reset_password") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_reset_password), android.widget.Toast.LENGTH_LONG)
                    }
                    if (errorMsg == "invalid_submittion") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_invalid_reset_password), android.widget.Toast.LENGTH_LONG)
                    }

                }
            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
            }
        },  Response.ErrorListener { error ->
            Log.e(TAG, "reset Error: " + error.message)
            // The message built from the Volley error is shown in a snackbar whose action label is
            // empty and whose click handler does nothing.
            var err = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this@ResetConfirmPassword, err, Snackbar.LENGTH_LONG, "action", "", View.OnClickListener { })
            // hide the progress dialog
            pDialog!!.dismiss()
        }) {

            // Read once, when the request object is built, not each time getParams runs.
            var language:String?= Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")

            /**
             * Passing user parameters to our server
             * @return
             */
            override fun getParams(): Map<String, String?> {
                // Posting params to reset url
                val params = HashMap<String, String?>()
                params["email"] = email
                // Only the first field is sent; checkValidation has already required both fields
                // to match.
                params["password"] = etNewPassword?.text.toString()
                params["token"] = token
                params["app_lang"] = language
                params["device_lang"] = Helper.getDeviceLanguage()

                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        // Caching is off so each submit reaches the server; the tag lets the queue cancel it, and
        // if getInstance returns null the request is never queued.
        AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
    }

    /**
     * Checks with the server whether the reset link is still valid
     */
    private fun checkResetPassword() {

        val tag_string_req = "req_userprofile"



        // Only the email is posted here; the token from the link is not part of this check.
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_USERPROFILE, Response.Listener<String> { response ->

            try {
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")

                if (!error) {
                    val userObj = jObj.getJSONObject("user")

                    // This local token shadows the field of the same name and leaves it unchanged;
                    // a value of "1" shows the invalid-link toast and returns to login, any other
                    // value keeps the form open.
                    val token = userObj.getString("token")
                    if (token == "1") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_link_invalid), android.widget.Toast.LENGTH_LONG);
                        val intent = Intent(this@ResetConfirmPassword, SocialLoginActivity::class.java)
                        startActivity(intent)
                        finish()

                    }
                }else {
                    val errorMsg = jObj.getString("error_msg")
                    // The server's own error_msg text is shown as is.
                    Helper.showToast(applicationContext, errorMsg, android.widget.Toast.LENGTH_LONG)

                }
            }catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            Log.e(TAG, "Edit Error: " + error.message)
            var err = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this@ResetConfirmPassword, err, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { })
            // hide the progress dialog
            if (pDialog != null) {
                pDialog!!.dismiss()
            }
        }) {

            /**
             * Passing user parameters to our server
             * @return
             */
            override fun getParams(): Map<String, String?> {
                // Posting params to user profile url
                val params = HashMap<String, String?>()
                params["email"] = email

                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
    }


    private fun resetPasswordView(){

        // These assignments must happen before checkValidation or getParams run, both of which
        // read the fields.
        etNewPassword = findViewById(R.id.input_new_password);
        etRetypePassword = findViewById(R.id.input_retype_password);
        AppController.getInstance()?.setTypeface(etNewPassword)
        AppController.getInstance()?.setTypeface(etRetypePassword)

        etNewPassword?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                // Runs after every edit; the result of hasText is ignored here, and the counter
                // view is refreshed against MAXLENGTH.
                InputValidation.hasText(etNewPassword!!)
                Helper.updateTextLength(findViewById(R.id.txt_counter_new_password),etNewPassword!!,MAXLENGTH);
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
        etRetypePassword?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                // Same handling as the first field, with its own counter view.
                InputValidation.hasText(etRetypePassword!!)
                Helper.updateTextLength(findViewById(R.id.txt_counter_retype_password),etRetypePassword!!,MAXLENGTH);
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })


    }

    /**
     * Validating form
     */
    private fun checkValidation(): Boolean {
        var valid = true
        // Every check below runs without short-circuiting, so a mismatch toast appears and each
        // field's own checks still run; any single failure makes the result false.
        if(etNewPassword?.text.toString() != etRetypePassword?.text.toString()) {
            Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_pass_matched), android.widget.Toast.LENGTH_LONG)
            valid = false
        }
        if (!InputValidation.hasText(etNewPassword!!))
            valid = false

        if (!InputValidation.hasText(etRetypePassword!!)) {
            valid = false
        }
        // isLenghtShort is called with 6 for each field, and a false return from any of these
        // calls fails the form.
        if(!InputValidation.isLenghtShort(etRetypePassword!!,6)) {
            valid = false
        }
        if (!InputValidation.isLenghtShort(etNewPassword!!,6)) {
            valid = false
        }
        if(!InputValidation.isLenghtShort(etRetypePassword!!,6)) {
            valid = false
        }
        return valid
    }
    companion object {

        /**
         * Log tag used by both error listeners.
         */
        const val TAG = "ResetComfirmActivity"
        /**
         * Kept as a String because that is the form passed to Helper.updateTextLength for both
         * counters.
         */
        const val MAXLENGTH = "20"

    }
}
