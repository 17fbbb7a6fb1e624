/*
 * Drives the username and password sign-in screen: it wires the inputs and links, keeps the
 * sign-in button enabled only while both fields hold text, and posts the credentials to the login
 * URL through the Volley request queue. The JSON reply's error flag and userStatus pick the
 * outcome. Statuses 1, 3 and 5 fill SessionManager and the SQLite users table and open another
 * screen, while 0, 2, 4, 6 and wrong_credentials show a dialog. onCreate must run loginViews
 * before any click or edit, since onClick and the text watchers dereference the fields it assigns.
 * For statuses 1 and 5 it also signs in to Firebase Auth when no Firebase user is current.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal
import com.rollbar.android.Rollbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for clicks on the sign-in button and on the register and reset links, then tells them
 * apart by view id in onClick.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * The three view fields stay null until loginViews assigns them, and every later use asserts
     * them with !!.
     */
    private var etUsername: EditText? = null
    private var etPassword: EditText? = null
    private var btnLogin: Button? = null
    private var session: SessionManager? = null
    private var db: SQLiteHandler? = null
    /**
     * userAgent is refreshed on each sign-in click and language once in onCreate, and getParams
     * asserts both non-null, so both must be set before a request is queued.
     */
    private var userAgent: String? = null
    private var language: String? = null
    lateinit var auth: FirebaseAuth
    private var pDialog: ProgressDialog? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Rollbar.init(this)
        setContentView(R.layout.activity_login)
        // Firebase Auth
        auth = FirebaseAuth.getInstance()
        // The stored language is sent later as the app_lang request parameter.
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // SQLite database handler
        db = SQLiteHandler(applicationContext)
        // Session manager
        session = SessionManager(applicationContext)
        session!!.isLoggedIn
        val link_register = findViewById<TextView>(R.id.link_register)
        link_register.setOnClickListener(this)
        val link_reset = findViewById<TextView>(R.id.link_reset)
        link_reset.setOnClickListener(this)
        // Sign-in button click event
        val button_login = findViewById<Button>(R.id.btn_sign_in)
        button_login.setOnClickListener(this)

        val textViewLink = findViewById<View>(R.id.textViewLink) as TextView
        textViewLink.movementMethod = LinkMovementMethod.getInstance()
        val appController = application as AppController
        appController.setTypeface(link_register)
        appController.setTypeface(link_reset)
        // Views
        loginViews()

    }


    /**
     * Each check compares against one distinct id, so at most one branch runs per click.
     */
    override fun onClick(v: View?) {

        if (v?.id == R.id.btn_sign_in) {

            Helper.hideKeyboard(this@LoginActivity)
            // The trim predicate strips leading and trailing characters whose code is at or below
            // a space, so " bob\t" becomes "bob".
            val username = etUsername!!.text.toString().trim { it <= ' ' }
            val password = etPassword!!.text.toString().trim { it <= ' ' }
            userAgent = Helper.getUserAgent(this)
            // Validation reads the EditTexts again rather than the trimmed strings above.
            if (checkValidation()) {
                val params = Bundle()
                params.putString("method", "submitLoginForm")
                // The analytics event is logged before the request, so it counts attempts whatever
                // the server answers.
                mFirebaseAnalytics!!.logEvent("login", params)

                submitLoginForm(username, password)
            } else {
                Helper.showToast(this, applicationContext.resources.getString(R.string.msg_contains_error), Toast.LENGTH_LONG)
            }
        }
        if (v?.id == R.id.link_register) {
            val i = Intent(this, RegisterActivity::class.java)
            startActivity(i)

        }
        if (v?.id == R.id.link_reset) {
            val i = Intent(this, ResetPasswordActivity::class.java)
            startActivity(i)

        }

    }

    /**
     * Finds the inputs and button, attaches the watchers and applies the app typeface, and it is
     * the only place the three view fields are assigned.
     */
    private fun loginViews() {

        etUsername = findViewById(R.id.input_username)
        etPassword = findViewById(R.id.input_password)
        // Both watchers run the same check after each edit, and the button keeps its layout state
        // until the first edit.
        etUsername?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                checkLoginbuttonStatus()
            }
        })

        etPassword?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                checkLoginbuttonStatus()
            }
        })
        // The watchers above fire only on later edits, so btnLogin is set before
        // checkLoginbuttonStatus can dereference it.
        btnLogin = findViewById(R.id.btn_sign_in)
        btnLogin?.setOnClickListener(this)
        val appController = application as AppController
        appController.setTypeface(etUsername)
        appController.setTypeface(etPassword)
        appController.setTypeface(btnLogin)
    }


    /**
     * function to check username and password and send to server
     */
    private fun submitLoginForm(username: String, password: String) {

        // Tag used to cancel the request
        val tag_string_req = "req_login"
        // The spinner is shown before the request is queued, and both the success and error
        // listeners dismiss it.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this@LoginActivity, applicationContext.resources.getString(R.string.lbl_logging))
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, Response.Listener<String> { s ->
            pDialog!!.dismiss()
            try {
                // getBoolean and getString throw JSONException on a missing key, which the catch
                // below turns into a toast. userStatus is read before error is checked, so a reply
                // without it always lands in the catch.
                val jObj = JSONObject(s)

                val error = jObj.getBoolean("error")
                val userStatus = jObj.getString("userStatus")

                // Check for error node in json
                if (!error) {
                    // Passing false to disablePush leaves push notifications on for the signed-in
                    // user.
                    OneSignal.disablePush(false)

                    val uid = jObj.getString("uid")

                    // Now store the user in SQLite
                    val user = jObj.getJSONObject("user")
                    val username = user.getString("username")
                    val pk_user_id = user.getString("pk_user_id")
                    // The server sends the id as a string, and the session and the users table
                    // store it as an Int.
                    val userId = Integer.parseInt(pk_user_id)
                    val email = user.getString("email")
                    val creation_date = user.getString("creation_date")
                    val name = user.getString("fullname")
                    val first_name = user.getString("first_name")
                    var alertMsg = ""
                    var showAlert = false
                    if (userStatus != null) {
                        // The when has no else branch, so an unlisted status leaves showAlert
                        // false and the user stays on this screen with no message.
                        when (userStatus) {
                            "1", "3", "5" -> {
                                // Status 5 is stored in the session as "1", but the routing check
                                // below still uses the raw reply value. For example, "5" stores
                                // "1" and takes the main path, while "3" stores "3" and opens
                                // DeleteAccountActivity.
                                if (userStatus == "5") {
                                    session!!.userStatus = "1"
                                } else {
                                    session!!.userStatus = userStatus
                                }
                                session!!.setLogin(true)
                                session!!.setUserId(userId)
                                session!!.setUserUid(uid)
                                session!!.setUserEmail(email)
                                session!!.setFullName(name)
                                session!!.setFirstName(first_name)
                                session!!.setFbId(user.getString("fbid"))
                                session!!.setGoogleId(user.getString("google_id"))
                                session!!.setPassword(user.getString("password"))
                                // Inserting row in users table
                                db!!.addUser(username, email, uid, creation_date, userId, name)

                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_signedin_successfully), Toast.LENGTH_LONG)
                                // check is this user already deleted
                                var intent: Intent? = null
                                if (userStatus != "1" && userStatus != "5") {
                                    // The static flag is set before the activity starts, so
                                    // DeleteAccountActivity can read it when it opens.
                                    DeleteAccountActivity.isAlreadyDeleted = true
                                    intent = Intent(this@LoginActivity, DeleteAccountActivity::class.java)
                                } else {
                                    // Firebase sign-in runs asynchronously and is not awaited, so
                                    // the next screen can open before it finishes, and the
                                    // listener only logs the result.
                                    if (auth.getCurrentUser() == null) {
                                        auth.signInWithEmailAndPassword(email, user.getString("password"))
                                                .addOnCompleteListener(this@LoginActivity) { task ->
                                                    if (task.isSuccessful) {
                                                        Log.d(TAG, "Successfully LoggedIn" + task.exception)

                                                    } else {
                                                        Log.d(TAG, "Log In failed" + task.exception)
                                                    }

                                                }
                                    }

                                    // simpleName gives "LoginActivity" here, so the two ids
                                    // compared are "LoginActivity_1" and "LoginActivity_0". A
                                    // match on either opens SplashTopicsActivity, and any other
                                    // value opens MainActivity.
                                    val packageName = this@LoginActivity.javaClass.simpleName
                                    val stringOneId = packageName + "_1" //the name of your flag holder
                                    val stringZeroId = packageName + "_0" //the name of your flag holder
                                    val startStr = PrefManager.instance.checkAppStart(packageName)
                                    intent = if (startStr == stringOneId || startStr == stringZeroId) {
                                        Intent(this@LoginActivity, SplashTopicsActivity::class.java)

                                    } else {
                                        Intent(this@LoginActivity, MainActivity::class.java)
                                    }

                                }

                                // finish removes this screen from the back stack, so Back from the
                                // next screen does not return to the login form.
                                startActivity(intent)
                                finish()
                            }
                            "0" -> {
                                // If AppController.context is null, the safe-call chain yields
                                // null and toString turns it into the text "null", which the
                                // dialog then shows.
                                alertMsg = AppController.context?.resources?.getString(R.string.msg_account_not_activated).toString()
                                showAlert = true
                            }
                            "2" -> {
                                alertMsg = AppController.context?.resources?.getString(R.string.msg_account_blocked).toString()
                                showAlert = true
                            }
                            "4" -> {
                                alertMsg = AppController.context?.resources?.getString(R.string.msg_account_deleted).toString()
                                showAlert = true
                            }
                            "6" -> {
                                alertMsg = AppController.context?.resources?.getString(R.string.msg_account_locked).toString()
                                showAlert = true
                            }
                            "wrong_credentials" -> {
                                // wrong_credentials is handled here for a reply with error false,
                                // and again below for a reply with error true, so both show the
                                // same message.
                                alertMsg = AppController.context?.resources?.getString(R.string.msg_wrong_credentials).toString()
                                showAlert = true
                            }
                        }

                    }

                    if (showAlert) {
                        // The dialog offers only a negative OK button, which closes it and leaves
                        // the user on the form to try again.
                        MaterialDialog.Builder(this@LoginActivity)
                                .content(alertMsg)
                                .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                                .onPositive { dialog, which -> }
                                .show()
                    }

                } else {
                    // Wrong Credentials
                    if (userStatus == "wrong_credentials") {
                        val alertMsg = AppController.context?.resources?.getString(R.string.msg_wrong_credentials).toString()
                        MaterialDialog.Builder(this@LoginActivity)
                                .content(alertMsg)
                                .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                                .onPositive { dialog, which -> }
                                .show()
                    } else {
                        // Error in login
                        Helper.showToast(applicationContext, AppController.context?.resources?.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                    }
                }
            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
                // Only JSONException is caught, and the toast shows the parser message to the
                // user.
                Helper.showToast(applicationContext, "Json error: " + e.message, Toast.LENGTH_LONG)
            }

        }, Response.ErrorListener { error ->
            Log.e(TAG, "Login Error: " + error.message)
            // The Volley error becomes a readable message for the snackbar, and the spinner is
            // dismissed only after the snackbar is shown.
            val errorMsg = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this@LoginActivity, errorMsg, Snackbar.LENGTH_LONG, "normal", "", null)

            pDialog!!.dismiss()
        }) {

            // Volley calls this while building the POST body, so the values come from the trimmed
            // credentials captured by submitLoginForm and the fields at send time.
            override fun getParams(): Map<String, String> {
                // Posting parameters to login url
                val params = HashMap<String, String>()
                params["username"] = username
                params["password"] = password
                params["post_type"] = "normal_login"
                params["user_agent"] = userAgent!!
                params["app_lang"] = language!!
                params["device_lang"] = Helper.getDeviceLanguage()
                // Model and brand are joined with a space, so a device with model "Pixel 7" and
                // brand "google" sends "Pixel 7 google".
                params["device_type"] = Build.MODEL + " " + Build.BRAND
                return params
            }

        }
        // Adding request to request queue
        strReq.setShouldCache(false)
        // The request is tagged "req_login" in the shared queue so that it can be cancelled by
        // that tag.
        AppController.instance?.addToRequestQueue(strReq, tag_string_req)

    }

    //============================= Validation ====================================//
    private fun checkValidation(): Boolean {
        // Both fields are checked even after the first one fails, and the result is true only if
        // both have text.
        var isValid = true
        if (!InputValidation.hasText(etUsername!!)) {
            isValid = false
        }
        if (!InputValidation.hasText(etPassword!!)) {
            isValid = false
        }
        return isValid
    }


    companion object {
        /**
         * This tag labels the Log output of the Firebase sign-in result and of Volley errors.
         */
        const val TAG = "LoginActivity"
    }

    /**
     * The check reads the raw text without trimming, so "   " counts as non-empty and enables the
     * button. The click is then rejected if checkValidation finds no text.
     */
    private fun checkLoginbuttonStatus() {
        val userName = etUsername!!.text.toString()
        val password = etPassword!!.text.toString()

        if (userName.isNotEmpty() && password.isNotEmpty()) {
            btnLogin!!.isEnabled = true
            btnLogin!!.setBackgroundResource(R.drawable.button_red)
        } else {
            btnLogin!!.isEnabled = false
            btnLogin!!.setBackgroundResource(R.drawable.button_gray)
        }
    }

}
