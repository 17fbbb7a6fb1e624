/*
 * Runs the account sign-up screen and three social sign-in routes. As the user types into five
 * fields, text listeners enable the register button and colour the password-strength indicators. A
 * valid form is POSTed to the register endpoint, and on success the same email is also created as
 * a Firebase account. Facebook and Google results come back through onActivityResult and callbacks
 * and end in loginWithFacebookOrGoogle, which POSTs to the login endpoint, fills the session and
 * application fields, and opens the topics splash or the main screen. The Discord route starts an
 * AppAuth authorization whose result is only printed.
 */
package com.alrafen.sociabatt.view

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the click listener for the register button, the login link and the three social views;
 * onClick tells them apart by view id.
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Form inputs. They are bound in registerViews and read by checkValidation,
     * checkSignUpButtonStatus and the register branch of onClick, so none of these may run before
     * registerViews.
     */
    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    //checking password strength
    private lateinit var uTextView: TextView
    /**
     * Strength indicators for upper case, lower case, digit and symbol. checkStrengthPassword
     * paints each one main_red when the password contains a character of that class and graylight
     * when it does not.
     */
    private lateinit var lTextView: TextView
    private lateinit var nTextView: TextView
    private lateinit var sTextView: TextView
    /**
     * Weak-password notice. checkStrengthPassword shows it while the password has at least one
     * classed character but lacks one of the four classes, and hides it otherwise.
     */
    private lateinit var wTextView: TextView
    /**
     * Enabled only while all five inputs are non-empty, as decided by checkSignUpButtonStatus.
     */
    private lateinit var btnRegister: Button

    private lateinit var auth: FirebaseAuth
    /**
     * After a successful social login it receives the login flag, ids, names, status and password
     * from the server reply.
     */
    private lateinit var session: SessionManager
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Shared by both network methods. Each one assigns it before queueing its request, and every
     * response and error path dismisses it with a non-null assertion.
     */
    var pDialog: ProgressDialog? = null
    /**
     * Set in loginWithFacebookOrGoogle before its request is built; that request's getParams reads
     * it with a non-null assertion.
     */
    var userAgent: String? = null
    //checking strength password
    private lateinit var upperCase: Pattern
    /**
     * These are recompiled on every call to checkStrengthPassword, so they are first initialised
     * when the password text first changes.
     */
    private lateinit var lowerCase: Pattern
    private lateinit var numberCase: Pattern
    private lateinit var symbolCase: Pattern

    /**
     * Delivers Facebook login results. onActivityResult must forward every result to it, or the
     * registered FacebookCallback never runs.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * enableAutoManage ties the client's connect and disconnect to this activity's lifecycle, so
     * the code never connects it by hand.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first because onClick and loginWithFacebookOrGoogle log "sign_up" events through
        // it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Initialised before the layout is set and before LoginManager is used below.
        FacebookSdk.sdkInitialize(applicationContext);
        setContentView(R.layout.activity_register)

        //initialize the firebase auth instance
        auth = FirebaseAuth.getInstance()

        SQLiteHandler(applicationContext)
        //setup session manager
        session = SessionManager(applicationContext)

        // Reads the package's signing certificates and feeds each one into a SHA digest. If the
        // package or the algorithm is not found, the exception is caught and setup carries on.
        try {
            @SuppressLint("PackageManagerGetSignatures")
            val info = packageManager.getPackageInfo(
                "com.alrafen.sociabatt",
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
            }
        } catch (e: PackageManager.NameNotFoundException) {

        } catch (e: NoSuchAlgorithmException) {

        }

        // Must exist before registerCallback below and before any result reaches onActivityResult.
        callbackManager = CallbackManager.Factory.create()

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // Sends an asynchronous Graph "me" request. Its callback takes the id and names from
            // the current Profile and the email from the returned JSON. Any exception, such as a
            // null profile or a missing email key, is caught and ignored, so no server login is
            // sent.
            override fun onSuccess(loginResult: LoginResult) {
                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { the_object, response ->
                    try {
                        val profile = Profile.getCurrentProfile()!!
                        loginWithFacebookOrGoogle(
                            profile.id,
                            profile.firstName,
                            profile.lastName,
                            the_object!!.getString("email"),
                            "social_login",
                            "facebook"
                        )
                    } catch (e: Exception) {

                    }

                }
                // Asks the Graph API for these fields, but the callback reads only "email" from
                // the response.
                val parameters = Bundle()
                parameters.putString(
                    "fields",
                    "id,first_name,last_name,email,gender,birthday"
                )
                request.parameters = parameters
                request.executeAsync()
            }

            // A cancelled or failed Facebook login shows nothing to the user.
            override fun onCancel() {

            }

            override fun onError(exception: FacebookException) {

            }
        })

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this) { }
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()

        // In onClick, the login link opens SocialLoginActivity.
        findViewById<TextView>(R.id.link_login).setOnClickListener(this)
        // onClick handles the social buttons too, so they get this screen as their listener.
        listOf(R.id.facebookView, R.id.googleView, R.id.discordView).forEach { findViewById<View>(it).setOnClickListener(this) }
        // Makes links inside this text clickable.
        findViewById<TextView>(R.id.textViewLink).movementMethod = LinkMovementMethod.getInstance()

        // Must run after setContentView, because registerViews finds its views in the inflated
        // layout.
        registerViews()
    }

    /**
     * Binds the form views, applies the app typeface and attaches a TextWatcher to each input.
     * Every watcher re-checks the button state after each edit. The email watcher also
     * re-validates the address, and the password watcher also recolours the strength indicators.
     */
    private fun registerViews() {
        etFirstName = findViewById(R.id.input_firstname)
        etLastName = findViewById(R.id.input_lastname)
        etUsername = findViewById(R.id.input_username)
        etEmail = findViewById(R.id.input_email)
        etPassword = findViewById(R.id.input_password)
        uTextView = findViewById(R.id.upper_case)
        lTextView = findViewById(R.id.lower_case)
        nTextView = findViewById(R.id.number_case)
        sTextView = findViewById(R.id.symbol_case)
        wTextView = findViewById(R.id.weakpass)
        btnRegister = findViewById(R.id.btn_register)
        // Assumes the Application is an AppController; any other Application class would throw a
        // ClassCastException here.
        val emailTypeface =application as AppController
        emailTypeface.setTypeface(etEmail)
        emailTypeface.setTypeface(etFirstName)
        emailTypeface. setTypeface(etLastName)
        emailTypeface.setTypeface(etPassword)
        emailTypeface.setTypeface(etUsername)
        emailTypeface.setTypeface(btnRegister)
        //Text Listener
        etLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                checkSignUpButtonStatus()
            }
        })

        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                checkSignUpButtonStatus()
            }
        })

        etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                checkSignUpButtonStatus()
            }
        })

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Runs the email check on every edit and ignores its result here. The button state
                // itself depends only on the fields being non-empty.
                InputValidation.isEmailAddress(etEmail, true)
                checkSignUpButtonStatus()
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                checkSignUpButtonStatus()
                // The button is updated first, then the strength indicators, both from the current
                // password text.
                checkStrengthPassword()
            }
        })

        btnRegister.setOnClickListener(this)
    }

    /**
     * Forwards every result to the Facebook callbackManager first. RC_SIGN_IN results are then
     * turned into a Google sign-in result, and request code 200 is handled as the Discord AppAuth
     * result.
     */
    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            val result =
                data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
            result?.status?.statusCode
            // If data is null, result is null too, and the Google result is skipped.
            if (result != null) handleSignInResult(result)
        }
        // 200 is the request code the Discord branch of onClick uses. Success or failure is only
        // printed; no token is exchanged or stored.
        if (requestCode == 200 && data != null) {
            val resp = AuthorizationResponse.fromIntent(data)
            if (resp != null) {
                println("Access Token received")
            } else {
                val ex = AuthorizationException.fromIntent(data)
                ex?.let {
                    println("Authentication Error = " + it.errorDescription)
                }
            }
        }
    }

    /**
     * Does nothing when sign-in failed. On success it passes the account id, names and email to
     * loginWithFacebookOrGoogle as a "google" social login.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess) {
            val acct = result.signInAccount!!
            // Only the literal text "null" becomes an empty string; a real null name is passed on
            // unchanged.
            val firstName = if (acct.givenName=="null") ""  else acct.givenName
            val lastName = if (acct.familyName=="null") ""  else acct.familyName
            loginWithFacebookOrGoogle(
                acct.id,
                firstName,
                lastName,
                acct.email,
                "social_login", "google")
        }
    }

    /**
     * Each id check is a separate if, so exactly one branch matches a given view.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btn_register) {
            Helper.hideKeyboard(this)
            // The analytics event and the submission happen only when every validation check
            // passes; otherwise a generic error toast is shown.
            if (checkValidation()) {
                val bundle = Bundle()
                bundle.putString("method", "submitRegisterForm")
                mFirebaseAnalytics.logEvent("sign_up", bundle)
                // trim with it <= ' ' strips spaces and control characters from both ends, so "
                // bob " is sent as "bob". The password is trimmed the same way, so leading and
                // trailing spaces are dropped from it too.
                this.submitRegisterForm(
                    etUsername.text.toString().trim { it <= ' ' },
                    etFirstName.text.toString().trim { it <= ' ' },
                    etLastName.text.toString().trim { it <= ' ' },
                    etEmail.text.toString().trim { it <= ' ' },
                    etPassword.text.toString().trim { it <= ' ' })
            } else {
                Helper.showToast(
                    this,
                    applicationContext.resources.getString(R.string.msg_contains_error),
                    Toast.LENGTH_LONG
                )
            }
        }
        if(view.id == R.id.link_login){
            startActivity(Intent(this, SocialLoginActivity::class.java))
        }
        if(view.id == R.id.facebookView){
            // The result returns through onActivityResult to callbackManager, then to onSuccess
            // registered in onCreate.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
        }
        if (view.id == R.id.googleView) {
            // The chosen account comes back in onActivityResult under RC_SIGN_IN.
            val signInIntent :Intent= Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
        if(view.id == R.id.discordView){
            // Builds an authorization-code request to Discord's authorize and token endpoints with
            // the identify and email scopes.
            val serviceConfiguration = AuthorizationServiceConfiguration(
                Uri.parse("https://discord.com/api/oauth2/authorize"), // authorization endpoint
                Uri.parse("https://discord.com/api/oauth2/token")
            )
            val redirectUrl = Uri.parse("https://app.app-host.example/oauth/discord")

            val builder = AuthorizationRequest.Builder(
                serviceConfiguration,
                "YOUR_DISCORD_CLIENT_ID", // client id, known to auth server
                ResponseTypeValues.CODE, // response type, code or token
                redirectUrl // redirect URI to be used in the authorization request
            )
            val myScopesArray = listOf("identify","email")
            Log.e("discordScopes", "discordScopes : " + myScopesArray)
            builder.setScopes(myScopesArray)//These are the scopes we need from the user's account
            // Passing null as the code verifier means no PKCE challenge is added to the request.
            builder.setCodeVerifier(null,null,null)
            val request = builder.build()

            // Built from the application-wide context, and started for result with request code
            // 200.
            val authorizationService = AuthorizationService(AppController.context!!)
            startActivityForResult(
                authorizationService.getAuthorizationRequestIntent(request),
                200
            )
        }
    }

    /**
     * Submitting Register form to server side
     */
    private fun submitRegisterForm(username: String, firstname: String, lastname: String, email: String, password: String) {
        // Shows a spinner, then POSTs the form. If the reply has error false, it creates a
        // Firebase user and shows a dialog that opens the login screen. If error is true, it maps
        // userStatus to a toast message.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
            this,
            applicationContext.resources.getString(R.string.lbl_registering)
        )

        // Request a json response from the provided URL
        val strRequest: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_REGISTER,
            Response.Listener { response ->
                pDialog!!.dismiss()
                try {
                    Log.i("registerResponse", "response received")
                    val jObj = JSONObject(response)
                    if (!jObj.getBoolean("error")) {
                        val user = jObj.getJSONObject("user")
                        // Uses the password from the server reply, not the typed one. The Firebase
                        // call is asynchronous and finishes the activity on success, while the
                        // dialog below is shown at the same time whatever its outcome.
                        auth.createUserWithEmailAndPassword(email, user.getString("password"))
                            .addOnCompleteListener(this@RegisterActivity) {
                                if (it.isSuccessful) {
                                    Log.d(TAG, "Successfully Singed Up :" + it.exception)
                                    finish()
                                } else {
                                    Log.d(TAG, "Singed Up Failed! : " + it.exception)
                                }
                            }
                        MaterialDialog.Builder(this@RegisterActivity)
                            .content(applicationContext.resources.getString(R.string.msg_user_registred))
                            .positiveText(applicationContext.resources.getString(R.string.lbl_ok))
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                val intent = Intent(this@RegisterActivity, SocialLoginActivity::class.java)
                                startActivity(intent)
                                finish()
                            })
                            .show()
                    } else {
                        //error message from api
                        val userStatus = jObj.getString("userStatus")
                          // Any userStatus other than the two listed leaves status empty, so the
                          // toast shows no text.
                          var status = ""
                          when (userStatus) {
                              "unknown_error" -> {
                                  // If AppController.context is null, the safe calls yield null
                                  // and toString turns it into the text "null".
                                  status = AppController.context?.resources?.getString(R.string.msg_unknown_error).toString()
                              }
                              "user_exist" -> {
                                  status = AppController.context?.resources?.getString(R.string.msg_user_exist).toString()
                              }
                          }
                        Helper.showToast(
                            this@RegisterActivity.applicationContext,
                            status,
                            Toast.LENGTH_LONG
                        )
                    }
                } catch (e: JSONException) {
                    // The spinner was already dismissed at the top of the listener, so malformed
                    // JSON only prints a stack trace.
                    e.printStackTrace()
                }
            }
              ,Response.ErrorListener { error ->
                val message = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(this@RegisterActivity, message, Snackbar.LENGTH_LONG, "normal", "", null)
                // On a network or HTTP error the message comes from Helper.volleyHandlerErrors and
                // appears in a snackbar before the spinner closes.
                pDialog!!.dismiss()
            }
        ) {
            /**
             * We pass keys to post it to our server side in order to get access
             *
             * @return HashMap
             */
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                // Volley form-encodes this map as the POST body; "lang" carries the device
                // language.
                val parms = HashMap<String, String>()
                parms["username"] = username
                parms["email"] = email
                parms["password"] = password
                parms["firstname"] = firstname
                parms["lastname"] = lastname
                parms["lang"] = Helper.getDeviceLanguage()
                return parms
            }
        }

        // Caching is off so every submission reaches the server; the tag names the request in the
        // shared queue.
        strRequest.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(strRequest, "req_register")
    }

    /**
     * Facebook or Google Login
     *
     * This function logs in to the server's authentication interface
     *
     * @param social_id
     * @param first_name
     * @param last_name
     * @param email
     * @param post_type
     * @param social_type =  facebook / google
     */
    fun loginWithFacebookOrGoogle(
        social_id: String?,
        first_name: String?,
        last_name: String?,
        email: String?,
        post_type: String,
        social_type: String
    ) {
        // Logs a "sign_up" event whose method is "SocialLogin_" plus the social type, for example
        // "SocialLogin_google". It then POSTs the social identity to the login endpoint. On
        // success it fills the session and opens the next screen; on error it shows the server
        // status in a dialog.
        val bundle = Bundle()
        bundle.putString("method", "SocialLogin_$social_type")
        mFirebaseAnalytics.logEvent("sign_up", bundle)
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
            this,
            applicationContext.resources.getString(R.string.lbl_logging)
        )
        userAgent = Helper.getUserAgent(this);

        // Request a json response from the provided URL
        val strRequest: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_LOGIN,
            Response.Listener { response ->
                pDialog!!.dismiss()
                try {
                    val jObj = JSONObject(response)
                    val error: Boolean = jObj.getBoolean("error")
                    if (!error) {
                        // The login flag is set before any user field is read, so a JSONException
                        // from a later missing key leaves it set while the catch shows a toast.
                        session.setLogin(true)
                        // Passing false turns push delivery back on for this device.
                        OneSignal.disablePush(false)
                        val uid = jObj.getString("uid")
                        val user = jObj.getJSONObject("user")
                        // The server sends the id as a string, and it is parsed to an Int here.
                        val user_id: Int = Integer.parseInt(user.getString("pk_user_id"))
                        val status: String = user.getString("status")
                        val email: String = user.getString("email")
                        val fullname: String = user.getString("fullname")
                        val firstName: String = user.getString("first_name")

                        if(user.getString("password") == ""){
                            session.setPassword("")
                        }

                        session.setUserStatus(status)
                        session.setUserId(user_id)
                        session.setUserUid(uid)
                        session.setUserEmail(email)
                        session.setFullName(fullname)
                        session.setFirstName(firstName)
                        session.setFbId(user.getString("fbid"))
                        session.setGoogleId((user.getString("google_id")))
                        session.setDiscordId((user.getString("discord_id")))

                        (this.application as AppController).fbidVar = user.getString("fbid")
                        (this.application as AppController).googleidVar = user.getString("google_id")
                        (this.application as AppController).discordidVar = user.getString("discord_id")
                        (this.application as AppController).passwordVar = user.getString("password")

                        // The password the server returns is stored as is; the social ids and the
                        // password are also copied into AppController fields.
                        session.setPassword(user.getString("password"))
                        Helper.showToast(
                            applicationContext, applicationContext.resources.getString(R.string.
                            msg_signedin_successfully),
                            Toast.LENGTH_LONG
                        )

                        //show_popup topics

                        val className = this@RegisterActivity::class.java!!.simpleName
                        //once show topics
                        val firstStart_1 = "${className}_1"
                        //dont repeat showing topics
                        val firstStart_0 = "${className}_0"

                        //check first time show_popup
                        val firstStart = PrefManager.getInstance().checkAppStart(className)
                        val intent: Intent
                        // checkAppStart returns a marker string for this class name. With the
                        // class name "RegisterActivity", the result "RegisterActivity_1" or
                        // "RegisterActivity_0" opens SplashTopicsActivity; any other result opens
                        // MainActivity.
                        if ((firstStart.equals(firstStart_1)) || firstStart.equals(firstStart_0)) {
                            intent = Intent(this@RegisterActivity, SplashTopicsActivity::class.java)
                        } else {
                            intent = Intent(this@RegisterActivity, MainActivity::class.java)
                        }
                        // finish only queues this activity's end, so startActivity still runs
                        // afterwards.
                        finish()
                        startActivity(intent)

                    } else {
                        // The status codes map to messages: "0" is not activated, "2" blocked, "3"
                        // deleted, "6" locked, and "wrong_credentials" is wrong credentials. Any
                        // other code leaves the dialog text empty.
                        val userStatus: String = jObj.getString("userStatus")
                        var status = ""
                        when (userStatus) {
                            "0" -> {
                                status = AppController.context?.resources?.getString(R.string.msg_account_not_activated).toString()
                            }
                            "2" -> {
                                status = AppController.context?.resources?.getString(R.string.msg_account_blocked).toString()
                            }
                            "3" -> {
                                status = AppController.context?.resources?.getString(R.string.msg_account_deleted).toString()
                            }
                            "6" -> {
                                status = AppController.context?.resources?.getString(R.string.msg_account_locked).toString()
                            }
                            "wrong_credentials" -> {
                                status = AppController.context?.resources?.getString(R.string.msg_wrong_credentials).toString()
                            }
                        }
                        // The dialog has only a negative button, so the empty onPositive handler
                        // never runs.
                        MaterialDialog.Builder(this@RegisterActivity)
                            .content(status)
                            .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> })
                            .show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Unlike the register path, a JSON error here is shown to the user with the
                    // parser message.
                    Helper.showToast(
                        applicationContext,
                        "Json error: " + e.message,
                        Toast.LENGTH_LONG
                    )
                }
            }
            ,Response.ErrorListener { error ->  Log.e("RegisterActivity", "facebook Login Error: " + error.message)
                // The spinner is dismissed on the error path too, after the snackbar is shown.
                val message = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(this@RegisterActivity, message, Snackbar.LENGTH_LONG, "normal", "", null)
            pDialog!!.dismiss()
            }
                     ) {
            /**
             * We pass keys to post it to our server side in order to get access
             *
             * @return HashMap
             */
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                // The app language comes from shared preferences with "dv" as the default. Each
                // nullable argument is asserted non-null while Volley builds the body, so callers
                // must pass the id, email and both names.
                val appLanguage = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                val parms = HashMap<String, String>()
                parms["social_id"] = social_id!!
                parms["email"] = email!!
                parms["first_name"] = first_name!!
                parms["last_name"] = last_name!!
                parms["post_type"] = post_type
                parms["social_type"] = social_type
                parms["user_agent"] = userAgent!!
                parms["app_lang"] = appLanguage!!
                parms["device_lang"] = Helper.getDeviceLanguage()
                // device_type is the model and brand joined by a space, such as "Pixel 7 google".
                val manufacturer = Build.MODEL
                val brand = Build.BRAND
                parms["device_type"] = "$manufacturer $brand"
                return parms
            }
        }

        // Caching is off, as in submitRegisterForm; the tag names the request in the shared queue.
        strRequest.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strRequest, "req_facebook_login")
    }

    /**
     * Check validation of form
     *
     * @return true or false
     */
    private fun checkValidation(): Boolean {
        // Every check runs even after one fails, so ret ends false if any single check fails.
        var ret = true

        if (!InputValidation.hasText(etFirstName)) {
            ret = false
        }

        if (!InputValidation.hasText(etLastName)) {
            ret = false
        }

        if (!InputValidation.hasText(etUsername)) {
            ret = false
        }

        if (!InputValidation.isEmailAddress(etEmail, true)) {
            ret = false
        }
        if (!InputValidation.hasText(etPassword)) {
            ret = false
        }

        // isLenghtShort is given 6 for the password and 4 for the username.
        if (!InputValidation.isLenghtShort(etPassword, 6)) {
            ret = false
        }

        if (!InputValidation.isLenghtShort(etUsername, 4)) {
            ret = false
        }


        return ret
    }

    /**
     * Check Password Strength and set text to view
     */
    private fun checkStrengthPassword() {

        // The password is read untrimmed, so spaces count but belong to none of the four classes.
        val pass = etPassword.text.toString()

        upperCase = Pattern.compile("[A-Z]")
        lowerCase = Pattern.compile("[a-z]")
        numberCase = Pattern.compile("[0-9]")
        // Only the characters ! @ # $ % ^ & count as symbols; for example, '*' or '-' do not light
        // the symbol indicator.
        symbolCase = Pattern.compile("[!@#\\$%\\^&]")
        if (upperCase.matcher(pass).find()) {
            uTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.main_red))
        } else {
            uTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.graylight))
        }

        if (lowerCase.matcher(pass).find()) {
            lTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.main_red))
        } else {
            lTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.graylight))
        }
        if (numberCase.matcher(pass).find()) {
            nTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.main_red))
        } else {
            nTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.graylight))
        }
        if (symbolCase.matcher(pass).find()) {
            sTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.main_red))
        } else {
            sTextView.setBackgroundColor(ContextCompat.getColor(this,R.color.graylight))
        }

        // A password with no classed characters, such as "", hides the notice. "abc" has lower
        // case but no symbol, so the notice shows. "Ab1!" has all four classes and hides it.
        if (symbolCase.matcher(pass).find() || numberCase.matcher(pass).find() || lowerCase.matcher(pass).find() ||
            upperCase.matcher(pass).find()
        ) {

            if (!symbolCase.matcher(pass).find()) {
                wTextView.setVisibility(View.VISIBLE)
            } else {
                if (!numberCase.matcher(pass).find()) {
                    wTextView.setVisibility(View.VISIBLE)
                } else {
                    if (!lowerCase.matcher(pass).find()) {
                        wTextView.setVisibility(View.VISIBLE)
                    } else {
                        if (!upperCase.matcher(pass).find()) {
                            wTextView.setVisibility(View.VISIBLE)
                        } else {
                            wTextView.setVisibility(View.GONE)
                        }
                    }
                }
            }
        } else {
            wTextView.setVisibility(View.GONE)
        }
    }

    /**
     * Enable or disable sign up button
     */
    private fun checkSignUpButtonStatus() {
        // The raw lengths are used, so a field holding only spaces still counts as filled.
        val firstName = etFirstName.text.toString()
        val lastName = etLastName.text.toString()
        val username = etUsername.text.toString()
        val pass = etPassword.text.toString()
        val email = etEmail.text.toString()

        if (firstName.length > 0 && lastName.length > 0 && username.length > 0 &&
            pass.length > 0 && email.length > 0) {
            // The drawable is swapped along with the enabled flag so the button looks active or
            // inactive.
            btnRegister.setEnabled(true)
            btnRegister.setBackgroundResource(R.drawable.button_red)
        } else {
            btnRegister.setEnabled(false)
            btnRegister.setBackgroundResource(R.drawable.button_gray)
        }
    }


    companion object {
        /**
         * Log tag for the Firebase sign-up outcome.
         */
        private const val TAG = "RegisterActivity"

        /**
         * Id to identify a sign-in activity request.
         */
        private const val RC_SIGN_IN = 9001
        /**
         * Discord Redirect Url.
         */
        const val REDIRECT_URI = "https://discord.app-host.example/open"
    }

}
