/*
 * Provides a social sign-in screen with Facebook, Google and Discord buttons, plus links to
 * password login, registration and password reset. Facebook and Google each sign into Firebase
 * Auth with the provider token. Separately, they pass the profile id, names and email to
 * loginWithFacebookOrGoogle, which POSTs them to the app's login endpoint through Volley. On
 * success that method fills SessionManager and the local SQLite user table, then opens
 * MainActivity or SplashTopicsActivity. Provider results come back through onActivityResult, which
 * routes them by request code. onCreate must run first because it creates the auth, session, db,
 * callback manager and Google client that later methods dereference.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.AccessToken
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
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.onesignal.OneSignal
import com.rollbar.android.Rollbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener: every button and link in the layout is wired to onClick, which
 * dispatches on the view id.
 */
@Suppress("DEPRECATION")
class SocialLoginActivity : BaseActivity(), View.OnClickListener{

	/**
	 * Set in onCreate; the login response handler inserts the signed-in user's row through it.
	 */
	private lateinit var db: SQLiteHandler
	/**
	 * Assigned in onCreate and dereferenced with !! in the response handler, so it must exist
	 * before any login reply arrives.
	 */
	private var session: SessionManager? = null
	/**
	 * Shown when the backend login request starts and dismissed in both the success and the error
	 * listener.
	 */
	private var pDialog: ProgressDialog? = null

	/**
	 * Receives Facebook's activity results; it only sees them because onActivityResult forwards
	 * every result to it.
	 */
	private var callbackManager: CallbackManager? = null

	/**
	 * Auto-managed by the activity, so its connection follows the activity lifecycle; the Google
	 * button needs it to build the sign-in intent.
	 */
	private var mGoogleApiClient: GoogleApiClient? = null

	private var mFirebaseAnalytics: FirebaseAnalytics? = null
	/**
	 * Loaded through Helper in onCreate and sent as app_lang; getParams dereferences it with !!.
	 */
	var language: String? = null

	/**
	 * Firebase Auth instance used by both the Facebook and Google credential sign-ins.
	 */
	lateinit var auth: FirebaseAuth

	/**
	 * Initializes Rollbar and the Facebook SDK before inflating the layout, then builds the
	 * helpers, provider clients and click wiring that the rest of the class relies on.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Rollbar.init(this)
		FacebookSdk.sdkInitialize(applicationContext)
		setContentView(R.layout.activity_social_login)
		// [START initialize_auth]
		auth = FirebaseAuth.getInstance()
		// [END initialize_auth]
		var link_register = findViewById<TextView>(R.id.link_register) as TextView
		var link_reset = findViewById<TextView>(R.id.link_reset) as TextView

		var loginview = findViewById<Button>(R.id.loginView) as Button

		var facebookView = findViewById<Button>(R.id.facebookView) as Button
		var textViewLink = findViewById<View>(R.id.textViewLink) as TextView
		language =
			Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
		db = SQLiteHandler(applicationContext)
		session = SessionManager(applicationContext)
		session!!.isLoggedIn
		try {
			val info = packageManager.getPackageInfo(
				"com.alrafen.sociabatt",
				PackageManager.GET_SIGNATURES
			)
			for (signature in info.signatures) {
				val md: MessageDigest = MessageDigest.getInstance("SHA")
				md.update(signature.toByteArray())
			}
		} catch (e: PackageManager.NameNotFoundException) {

		} catch (e: NoSuchAlgorithmException) {

		}
		// The callback is registered before any click can start a Facebook login, so the result
		// always has a receiver.
		callbackManager = CallbackManager.Factory.create()
		LoginManager.getInstance().registerCallback(
			callbackManager,
			object : FacebookCallback<LoginResult> {
				// Starts two independent async steps: Firebase sign-in with the token, and a Graph
				// request whose reply triggers the backend login. Neither waits for the other.
				override fun onSuccess(loginResult: LoginResult) {
					Log.d(TAG, "facebook:onSuccess:$loginResult")
					handleFacebookAccessToken(loginResult.accessToken!!)

					// Takes the id and names from the current Profile and the email from the Graph
					// JSON. If the profile is null or email is absent, the exception is caught and
					// no backend login starts.
					val request = GraphRequest.newMeRequest(loginResult.accessToken) { `object`, response ->
						try {
							val profile = Profile.getCurrentProfile()!!
							loginWithFacebookOrGoogle(profile.id
								, profile.firstName
								, profile.lastName
								, `object`!!.getString("email")
								, "social_login"
								, "facebook")


						} catch (e: java.lang.Exception) {
						}

					}
					// Of the requested fields, only email is read in the reply.
					val parameters = Bundle()
					parameters.putString("fields", "id,first_name,last_name,email,gender,birthday")
					request.parameters = parameters
					request.executeAsync()
				}

				override fun onCancel() {

				}

				override fun onError(exception: FacebookException) {

				}
			})

		val googleView = findViewById<Button>(R.id.googleView) as Button
		googleView.setOnClickListener(this)

		// [START config_signin]
		// Configure Google Sign In
		val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build()
		// The failure callback is empty, so an unresolvable connection error leaves the Google
		// button with no feedback.
		mGoogleApiClient = GoogleApiClient.Builder(this)
			.enableAutoManage(this) { connectionResult ->
				// An unresolvable error has occurred and Google APIs (including Sign-In) will not
				// be available.
			}
			.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			.build()

		// [END config_signin]



		link_register.setOnClickListener(this)
		link_reset.setOnClickListener(this)
		loginview.setOnClickListener(this)
		facebookView.setOnClickListener(this)
		// Makes links embedded in this text view clickable.
		textViewLink.setMovementMethod(LinkMovementMethod.getInstance())
		// Applies the app's typeface to the visible buttons and links.
		val app = application as AppController
		app.setTypeface(link_register)
		app.setTypeface(link_reset)
		app.setTypeface(facebookView)
		app.setTypeface(googleView)

		var discordView = findViewById<Button>(R.id.discordView) as Button
		discordView.setOnClickListener(this)
		app.setTypeface(discordView)
	}


	/**
	 * Handles three flows: Facebook results through callbackManager on every call, Google when the
	 * request code is RC_SIGN_IN, and Discord when it is 200, the code onClick uses.
	 */
	public override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
		callbackManager!!.onActivityResult(requestCode, resultCode, data)

		if (requestCode == RC_SIGN_IN) {
			try {
				// The parsed result drives two separate paths: Firebase sign-in needs the ID
				// token, while handleSignInResult runs whenever a result exists, even without a
				// token.
				val result1 = Auth.GoogleSignInApi.getSignInResultFromIntent(data!!)
				val result = result1?.signInAccount?.idToken
				if (result != null) {
					Log.d(TAG, "Got ID token.")
					val credential = GoogleAuthProvider.getCredential(result, null)
					auth.signInWithCredential(credential)
						.addOnCompleteListener(this, OnCompleteListener { task ->
							if (task.isSuccessful) {
								Log.d(TAG, "signInWithCredential:success")
							} else {
								Log.w(
									TAG,
									"signInWithCredential:failure",
									task.exception
								)
							}
						})
				} else {
					Log.d(TAG, "No ID token!")
				}
				val status = result1?.status
				status?.statusCode
				if (result1 != null) {
					handleSignInResult(result1)
				}
			} catch (e: ApiException) {

			}

		}

		Log.d("discord", "zdiscord1 " + requestCode)
		// Discord reply: AuthorizationResponse.fromIntent returns a response on success, otherwise
		// the intent carries an AuthorizationException.
		if (requestCode == 200 && data != null) {
			val response = AuthorizationResponse.fromIntent(data)
			if (response != null) {
				Log.d("discord", "zdiscord " + response.scope.toString())
			} else {
				val ex = AuthorizationException.fromIntent(data)
				if (ex != null) {
					val err: String = "Authentication Error = ${ex.errorDescription}"
					println(err)
				}
			}
		}
	}
	/**
	 * Backend login is only attempted for a successful result. A given name that is null or the
	 * literal text "null" becomes "", and a family name of "null" becomes "".
	 */
	private fun handleSignInResult(result: GoogleSignInResult) {
		if (result.isSuccess) {
			val acct = result.signInAccount
			val firstname: String? = if (acct!!.getGivenName() != "null" && acct.getGivenName() != null) acct.getGivenName() else ""
			val lastname: String = (if (acct.getFamilyName() != "null") acct.getFamilyName() else "")!!

			Log.d(TAG, "kim sociallog lastName " + lastname)
			loginWithFacebookOrGoogle(acct.id
				, firstname
				, lastname
				, acct.email
				, "social_login"
				, "google")
		}
	}

	/**
	 * RC_SIGN_IN tags the Google sign-in intent so onActivityResult can recognise its result.
	 */
	companion object {
		const val TAG = "LoginActivity"
		private const val RC_SIGN_IN = 9001
		private const val FB_SIGN_IN = 64206
		const val REDIRECT_URI = "https://app.example/oauth/discord"
	}

	/**
	 * Exchanges the Facebook token for a Firebase credential; the outcome is only logged and does
	 * not gate the backend login.
	 */
	fun handleFacebookAccessToken(token: AccessToken) {
		Log.d(TAG, "handleFacebookAccessToken:$token")


		val credential = FacebookAuthProvider.getCredential(token.token)
		auth.signInWithCredential(credential)
			.addOnCompleteListener(this, OnCompleteListener { task ->
				if (task.isSuccessful) {
					Log.d(TAG, "signInWithCredential:success")
				} else {
					Log.w(TAG, "signInWithCredential:failure", task.exception)
				}
			})
	}
	/**
	 * Filled just before the login request is queued and read later in getParams.
	 */
	private var userAgent: String? = null

	/**
	 * Each id is tested separately; only one can match, so each click starts a single action.
	 */
	override fun onClick(view: View) {
		if (view.id == R.id.link_register) {
			startActivity(Intent(this@SocialLoginActivity, RegisterActivity::class.java))
		}
		if (view.id == R.id.link_reset) {
			startActivity(Intent(this@SocialLoginActivity, ResetPasswordActivity::class.java))
		}
		if (view.id == R.id.loginView) {
			startActivity(Intent(this@SocialLoginActivity, LoginActivity::class.java))
		}

		if (view.id == R.id.googleView) {
			val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient!!)
			startActivityForResult(signInIntent, RC_SIGN_IN)
		}
		if (view.id == R.id.facebookView) {
			// The result of this login returns through onActivityResult into callbackManager, then
			// to the registered FacebookCallback.
			LoginManager.getInstance()
				.logInWithReadPermissions(
					this@SocialLoginActivity,
					Arrays.asList("public_profile", "email")
				)
		}

		if (view.id == R.id.discordView) {
			// Builds an AppAuth authorization-code request against Discord's authorize and token
			// endpoints, asking for the identify and email scopes.
			val serviceConfig: AuthorizationServiceConfiguration = AuthorizationServiceConfiguration(
				Uri.parse("https://discord.com/api/oauth2/authorize"), // authorization endpoint
				Uri.parse("https://discord.com/api/oauth2/token")
			) // token endpoint
			val CLIENT_ID  = "YOUR_DISCORD_CLIENT_ID"
			val redirectUri : Uri = Uri.parse(REDIRECT_URI)
			val builder:AuthorizationRequest.Builder = AuthorizationRequest.Builder(
				serviceConfig,
				CLIENT_ID,
				ResponseTypeValues.CODE,
				redirectUri
			)
			val authRequest = builder
				.setScopes(listOf("identify", "email"))
				.setCodeVerifier(null,null,null)
				.build()

			val context = AppController.getContext()!!
			val authService = AuthorizationService(context)
			val authIntent = authService.getAuthorizationRequestIntent(authRequest)
			// Request code 200 is matched in onActivityResult to read the Discord reply.
			startActivityForResult(authIntent, 200);
		}
	}
	/**
	 * Shared backend login for both providers. For example, social_type "google" logs a LOGIN
	 * event with method "SocialLogin_google", shows a spinner and POSTs the profile. The request
	 * tag is "req_facebook_login" for either provider.
	 */
	fun loginWithFacebookOrGoogle(
		social_id: String?,
		first_name: String?,
		last_name: String?,
		email: String?,
		post_type: String,
		social_type: String
	) {
		// Tag used to cancel the request
		val tag_string_req = "req_facebook_login"

		val params = Bundle()
		params.putString("method", "SocialLogin_" + social_type)

		mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, params)
		pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
			this,
			applicationContext.resources.getString(R.string.lbl_logging)
		)

		// Must be set before queueing, because Volley calls getParams later and reads it there.
		userAgent = Helper.getUserAgent(this)

		// Request handler
		val strReq: StringRequest = object : StringRequest(Request.Method.POST,
			AppConfig.URL_LOGIN,
			Response.Listener { response ->
				pDialog!!.dismiss()
				// A reply with error=false means success. Any missing key throws JSONException,
				// which the catch below turns into a toast.
				try {
					val jObj = JSONObject(response)
					val error = jObj.getBoolean("error")
					if (!error) {
						session!!.setLogin(true)

						// Passing false keeps push notifications enabled for the newly signed-in
						// user.
						OneSignal.disablePush(false)

						// Get user object
						val uid = jObj.getString("uid")
						val userObj = jObj.getJSONObject("user")
						val username = userObj.getString("username")
						val primarykey_user = userObj.getString("pk_user_id")
						val pk_user = Integer.parseInt(primarykey_user)
						val email = userObj.getString("email")
						val created_at = userObj.getString("creation_date")
						val fullname = userObj.getString("fullname")
						val firstname = userObj.getString("first_name")
						if (userObj.getString("password") == "") {
							session!!.setPassword("")
						}

						session!!.setUserStatus("1")
						session!!.setUserId(pk_user)
						session!!.setUserUid(uid)
						session!!.setUserEmail(email)
						session!!.setFullName(fullname)
						session!!.setFirstName(firstname)
						session!!.setFbId(userObj.getString("fbid"))
						session!!.setGoogleId(userObj.getString("google_id"))
						session!!.setPassword(userObj.getString("password"))

						// Inserting row in users table
						db.addUser(username, email, uid, created_at, pk_user, fullname)
						Helper.showToast(
							applicationContext,
							applicationContext.resources.getString(R.string.msg_signedin_successfully), Toast.LENGTH_LONG
						)

						// Chooses the next screen from PrefManager's start marker for this class
						// name. For example, if checkAppStart("SocialLoginActivity") returns
						// "SocialLoginActivity_1" or "SocialLoginActivity_0", SplashTopicsActivity
						// opens. Any other value opens MainActivity.
						val launch_intent = this@SocialLoginActivity.javaClass.simpleName
						val first_time_from_this_activity_is_done = launch_intent + "_1"
						val first_time_username_password_set = launch_intent + "_0"
						val appStart = PrefManager.getInstance()
							.checkAppStart(launch_intent)
						val intent: Intent?
						intent = if (appStart != first_time_from_this_activity_is_done && appStart != first_time_username_password_set) {
							Intent(this@SocialLoginActivity, MainActivity::class.java)
						} else {
							Intent(this@SocialLoginActivity, SplashTopicsActivity::class.java)
						}
						// finish() only marks the activity as finishing, so the following
						// startActivity still launches the next screen.
						finish()
						startActivity(intent)

					} else {
						// userStatus is read only when error is true and selects the message
						// shown. Codes 0, 2, 6 and 4 map to the not-activated, blocked, locked and
						// deleted texts.
						val userStatus = jObj.getString("userStatus")
						var errorMsg: String = ""
						when (userStatus) {
							"0" -> {
								errorMsg = AppController.getContext()?.resources?.getString(R.string.msg_account_not_activated).toString()
							}
							"2" -> {
								errorMsg = AppController.getContext()?.resources?.getString(R.string.msg_account_blocked).toString()
							}
							"6" -> {
								errorMsg = AppController.getContext()?.resources?.getString(R.string.msg_account_locked).toString()
							}
							"4" -> {
								errorMsg = AppController.getContext()?.resources?.getString(R.string.msg_account_deleted).toString()
							}
							"3" -> {
								// Status "3" stores the user like a success, with status "3" and
								// without setLogin(true), then opens DeleteAccountActivity with
								// isAlreadyDeleted set.
								val uid = jObj.getString("uid")
								val userObj = jObj.getJSONObject("user")
								val username = userObj.getString("username")
								val primarykey_user = userObj.getString("pk_user_id")
								val pk_user = Integer.parseInt(primarykey_user)
								val email = userObj.getString("email")
								val created_at = userObj.getString("creation_date")
								val fullname = userObj.getString("fullname")
								val firstname = userObj.getString("first_name")

								session!!.setUserStatus("3")
								session!!.setUserId(pk_user)
								session!!.setUserUid(uid)
								session!!.setUserEmail(email)
								session!!.setFullName(fullname)
								session!!.setFirstName(firstname)
								session!!.setFbId(userObj.getString("fbid"))
								session!!.setGoogleId(userObj.getString("google_id"))
								session!!.setPassword(userObj.getString("password"))

								// Inserting row in users table
								db.addUser(
									username,
									email,
									uid,
									created_at,
									pk_user,
									fullname
								)
								DeleteAccountActivity.isAlreadyDeleted = true
								val intent = Intent(this@SocialLoginActivity, DeleteAccountActivity::class.java)
								startActivity(intent)
								finish()
							}

							"wrong_credentials" -> {
								errorMsg = AppController.getContext()?.resources?.getString(R.string.msg_wrong_credentials).toString()
							}
							else -> {
								// Unknown statuses fall back to error_msg. Only
								// "error_merging_account" and "email_not_found" get specific
								// texts; anything else shows the generic error.
								errorMsg = jObj.getString("error_msg")
								when (errorMsg) {
									"error_merging_account" -> {
										errorMsg = applicationContext.resources.getString(R.string.msg_error_in_merging)
									}
									"email_not_found" -> {
										errorMsg = applicationContext.resources.getString(R.string.msg_error_email_not_found)
									}
									else -> {
										errorMsg = applicationContext.resources.getString(R.string.msg_error_occurred)
									}
								}
							}
						}
						// Status "3" has already navigated away, so no dialog is shown for it.
						if (userStatus != "3") {
							MaterialDialog.Builder(this@SocialLoginActivity)
								.content(errorMsg)
								.negativeText(applicationContext.resources.getString(R.string.lbl_ok))
								.onPositive(object : MaterialDialog.SingleButtonCallback {
									override fun onClick(
										dialog: MaterialDialog,
										which: DialogAction
									) { // Do nothing
									}
								}).show()
						}
					}
				} catch (e: JSONException) {
					// A JSON parse failure reaches the user only as a toast with the exception
					// message.
					e.printStackTrace()
					Helper.showToast(applicationContext,
							  "Json error: "+ e.message, Toast.LENGTH_LONG)
				}
			},
			Response.ErrorListener { error ->
				Log.e(TAG, "facebook Login Error: " + error.message)
				// Network or server errors are turned into a message by Helper and shown in a
				// snackbar, then the spinner is closed.
				val errorMsg = Helper.volleyHandlerErrors(error)
				Helper.showSnackBar(this@SocialLoginActivity, errorMsg, Snackbar.LENGTH_LONG, "normal", "", null)
				pDialog!!.dismiss()
			}) {
			// Volley calls this when building the POST body. Each nullable value is forced with
			// !!, so a null argument throws here. device_type joins model and brand, for example
			// MODEL "M1" and BRAND "b" give "M1 b".
			override fun getParams(): Map<String, String> {
				// Posting params to login url
				val params: MutableMap<String, String>
				Log.d(TAG, "kim sociallog " + first_name!!)
				params = HashMap()
				params["social_id"] = social_id!!
				params["email"] = email!!
				params["first_name"] = first_name!!
				params["last_name"] = last_name!!
				params["post_type"] = post_type
				params["social_type"] = social_type
				params["app_lang"] = language!!
				params["device_lang"] = Helper.getDeviceLanguage()
				params["user_agent"] = userAgent!!
				params["device_type"] = Build.MODEL + " " + Build.BRAND
				return params
			}
		}
		// Disable Caching
		strReq.setShouldCache(false)
		// Adding request to request queue
		AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
	}
}
