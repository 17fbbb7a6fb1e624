/*
 * Lets a signed-in user ask the server for a copy of their account data, after re-entering their
 * email and password. onCreate fills the email from SessionManager, keeps the request button in
 * step with the two fields, and shows a password link only for Google or Facebook accounts with no
 * stored password. A valid click runs getDataOfUser, which posts a "time_to_download" check and
 * reads back an error flag and a "time_result" value. A "0" result leads to a confirmation dialog
 * whose Yes button sends a second "download_ok" post; any other value is shown as a wait in days.
 */
package com.alrafen.sociabatt.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for the data-download request; all state lives in view references and values copied from
 * the session in onCreate.
 */
class DownloadDataActivity : BaseActivity() {
    private var emailET: TextInputEditText? = null
    private var passwordET: TextInputEditText? = null
    private var requestDownloadDataBtn: AppCompatButton? = null
    /**
     * Copied from the session in onCreate and only used there to decide whether the password link
     * is shown.
     */
    var googleid: String? = null
    var fbid: String? = null
    /**
     * Either the session password or an empty string; an empty value means the account has no
     * password of its own.
     */
    private var password: String? = null
    var actionBar: ActionBar? = null

    /**
     * Created in onCreate before any use; every later access uses !!, so methods that touch it
     * need onCreate to have run first.
     */
    private var session: SessionManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_data)
        setupActionBar()
        session = SessionManager(this)
        emailET = findViewById(R.id.input_email_address) as TextInputEditText
        requestDownloadDataBtn = findViewById(R.id.btn_sign_email) as AppCompatButton
        passwordET = findViewById(R.id.input_password_data) as TextInputEditText
        // The email is set before the watcher below is attached, so this pre-fill does not run
        // checkButtonStatus; the button keeps its layout state until the first edit.
        emailET?.setText(session!!.userEmail)
        // Both watchers only react once editing is done, re-checking the button state on every
        // change to either field.
        emailET?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun afterTextChanged(p0: Editable?) {
                checkButtonStatus()
            }
        })

        passwordET?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                checkButtonStatus()
            }
        })
        requestDownloadDataBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The keyboard is hidden before validation, so any error feedback is not covered
                // by it.
                Helper.hideKeyboard(this@DownloadDataActivity)
                if (checkValidation()) {
                    // A fresh instance is made on each click because an AsyncTask instance can
                    // only be executed once.
                    getDataOfUser().execute()
                } else {
                    // Failed validation only shows a generic error toast; no request is sent.
                    Helper.showToast(
                        this@DownloadDataActivity, applicationContext.resources.getString(
                            R.string.msg_error_occurred
                        ), Toast.LENGTH_LONG
                    )
                }
            }
        })
        // These ids, with the password below, decide whether the password link is visible.
        googleid = session!!.googleId
        fbid = session!!.fbId
        // Link that lets social-login users set a password; hidden by default and shown only by
        // the check below.
        val linkPassword = findViewById<View>(R.id.link_password) as TextView

        /* Loading password if is set */
        if (session!!.password != "") {
            password = session!!.password
        } else {
            password = ""
        }
        linkPassword.visibility = View.GONE
        // && binds tighter than ||, so this reads as (google id set and no password) or (Facebook
        // id set and no password); for example googleid "g1" with password "" shows the link.
        if (googleid != "" && password == "" || fbid != "" && password == "") {
            linkPassword.visibility = View.VISIBLE
        }

        /* Navigate the data to another activity */
        linkPassword.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The extras are read from the session at click time, not from the fields
                    // cached above, so they reflect any change made after onCreate.
                    val intent = Intent(AppController.context, ChangePasswordActivity::class.java)
                    AppController.getInstance()?.fbidVar
                    intent.putExtra("fbid", session!!.fbId)
                    intent.putExtra("googleid", session!!.googleId)
                    intent.putExtra("password", session!!.password)
                    startActivity(intent)
                }
            })


    }

    /**
     * Turns on the action-bar up arrow, which onSupportNavigateUp handles.
     */
    private fun setupActionBar() {
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up navigation just closes this screen; returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return true
    }

    /**
     * Both fields must pass for a request to be sent; the email needs text and a valid address
     * format.
     */
    private fun checkValidation(): Boolean {
        // The non-short-circuit `and` evaluates both email checks even when the first one fails.
        val email = InputValidation.hasText(emailET!!) and InputValidation.isEmailAddress(emailET!!, true)
        val password = InputValidation.hasText(passwordET!!)
        return email && password
    }

    /**
     * Called on every text change; it only looks for empty text and does not check the email
     * format, which is left to checkValidation on click.
     */
    private fun checkButtonStatus() {
        val email: String = emailET?.text.toString()
        val password: String = passwordET?.text.toString()
        /**
         * The request button is enabled only when email and password are not empty
         */
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(
                password
            )
        ) {
            // Enabled state and background colour change together, red for ready and gray for
            // blocked.
            requestDownloadDataBtn?.isEnabled = true
            requestDownloadDataBtn?.setBackgroundResource(R.drawable.button_red)
        } else {
            requestDownloadDataBtn?.isEnabled = false
            requestDownloadDataBtn?.setBackgroundResource(R.drawable.button_gray)
        }
    }


    companion object {
        /**
         * Log tag used by the network error handler below.
         */
        const val TAG = "DownloadDataActivity"
    }

    /**
     * The background work only builds a Volley request and adds it to the shared queue; the
     * network call and its callbacks run through that queue rather than on this task's thread.
     */
    inner class getDataOfUser : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Returns null straight away after queueing, so the task ends before any server reply
         * arrives.
         */
        protected override fun doInBackground(vararg params: Void?): Void? {
            // First step of the flow: asks the server whether a download can be requested now,
            // sending the typed credentials.
            val strReq: StringRequest = object : StringRequest(
                Method.POST,
                AppConfig.URL_DOWNLOAD,
                object : Response.Listener<String?> {
                    @SuppressLint("ResourceAsColor")
                    override fun onResponse(response: String?) {
                        try {
                            // A non-JSON body, or a missing "error" or "time_result" key, throws
                            // JSONException and ends up in the catch below.
                            val jObj = JSONObject(response)
                            val error = jObj.getBoolean("error")

                            // Check for error node in json
                            if (!error) {
                                // The wait value is read as a string, so "0" is compared as text;
                                // for example "3" leads to the day-count dialog below rather than
                                // the confirmation.
                                val time_result = jObj.getString("time_result")

                                // Only the value "0" takes the confirmation branch; other values
                                // are shown as a day count.
                                if (time_result == "0") {
                                    // Confirmation dialog; only its positive button leads to the
                                    // second request.
                                    MaterialDialog.Builder(this@DownloadDataActivity)
                                        .content(getString(R.string.download_question))
                                        .title(applicationContext.resources.getString(R.string.lbl_request_download))
                                        .negativeText(applicationContext.resources.getString(R.string.lbl_cancel))
                                        .positiveText(applicationContext.resources.getString(R.string.lbl_yes))
                                        .onNegative(object : MaterialDialog.SingleButtonCallback {
                                            // The cancel callback is empty, so declining sends
                                            // nothing further.
                                            override fun onClick(
                                                @NonNull dialog: MaterialDialog,
                                                @NonNull which: DialogAction
                                            ) {
                                            }
                                        })
                                        .onPositive(object :
                                            MaterialDialog.SingleButtonCallback {
                                            // Second step: runs only after the user confirms, and
                                            // carries no password, only the email and the session
                                            // ids.
                                            override fun onClick(
                                                @NonNull dialog: MaterialDialog,
                                                @NonNull which: DialogAction
                                            ) {
                                                //Request data from server
                                                val strReq: StringRequest =
                                                    object : StringRequest(
                                                        Method.POST, AppConfig.URL_DOWNLOAD,
                                                        object :
                                                            Response.Listener<String?> {
                                                            // A reply to "download_ok" shows the confirmation
                                                            // dialog; an error shows a snackbar instead.
                                                            override fun onResponse(response: String?) {
                                                                MaterialDialog.Builder(this@DownloadDataActivity)
                                                                    .content(
                                                                        applicationContext.resources.getString(
                                                                            R.string.partOne
                                                                        )
                                                                                + " " + emailET?.getText()
                                                                            .toString() + ". " + applicationContext.resources.getString(
                                                                            R.string.partTwo
                                                                        )
                                                                    )
                                                                    .title(applicationContext.resources.getString(R.string.lbl_request_download))
                                                                    .icon(
                                                                        resources.getDrawable(
                                                                            R.drawable.ic_round_check_circle
                                                                        )
                                                                    )
                                                                    .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                                                                    .onPositive(object :
                                                                        MaterialDialog.SingleButtonCallback {
                                                                        override fun onClick(
                                                                            @NonNull dialog: MaterialDialog,
                                                                            @NonNull which: DialogAction
                                                                        ) {
                                                                        }
                                                                    })
                                                                    .show()
                                                            }
                                                        }, object :
                                                            Response.ErrorListener {
                                                            // The error may be null, so an empty VolleyError is
                                                            // passed to the helper to build the message.
                                                            override fun onErrorResponse(error: VolleyError?) {
                                                                Helper.showSnackBar(this@DownloadDataActivity, Helper.volleyHandlerErrors(error ?: VolleyError()), Snackbar.LENGTH_LONG, "normal", "",
                                                                    object : View.OnClickListener {
                                                                        override fun onClick(view: View?) {}
                                                                    })
                                                            }
                                                        }) {
                                                        // Body fields for the confirm step; the post_type
                                                        // value tells the server which step this is.
                                                        override fun getParams(): Map<String?, String?> {
                                                            // The !! on the result below throws if this lookup
                                                            // returns null.
                                                            val lanType = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")

                                                            // Posting parameters to the server url
                                                            val params: MutableMap<String?, String?> =
                                                                HashMap()
                                                            params["post_type"] = "download_ok"
                                                            params["email"] =
                                                                emailET?.getText().toString()
                                                            params["uid"] =
                                                                session!!.userId.toString()
                                                            params["unique_id"] =
                                                                session!!.userUid.toString()
                                                            params["app_lang"] = lanType!!
                                                            params["device_lang"] =
                                                                Helper.getDeviceLanguage()
                                                            return params
                                                        }
                                                    }

                                                // Adding request to request queue
                                                strReq.setShouldCache(false)
                                                // Timeout of 0 ms, at most one retry and a backoff
                                                // multiplier of 1; the first request sets no policy
                                                // and keeps the library default.
                                                strReq.setRetryPolicy(
                                                    DefaultRetryPolicy(
                                                        0, 1, 1f
                                                    )
                                                )
                                                // The tag names this request in the shared queue,
                                                // apart from "req_download" used by the first step.
                                                AppController.getInstance()
                                                    ?.addToRequestQueue(
                                                        strReq,
                                                        "req_download_ok"
                                                    )
                                            }
                                        })
                                        .show()
                                } else {
                                    // Any non-"0" wait is shown between the two day strings, for
                                    // example "<day_part_one> 3 <days_part_two>".
                                    MaterialDialog.Builder(this@DownloadDataActivity)
                                        .content(
                                            AppController.context?.getResources()
                                                ?.getString(R.string.day_part_one) +
                                                    " " + time_result + " " + AppController.context?.getResources()
                                                ?.getString(R.string.days_part_two)
                                        )
                                        .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                                        .onNegative(object :
                                            MaterialDialog.SingleButtonCallback {
                                            // Only an OK button exists here, and its callback does
                                            // nothing, so the flow ends at this dialog.
                                            override fun onClick(
                                                @NonNull dialog: MaterialDialog,
                                                @NonNull which: DialogAction
                                            ) {
                                            }
                                        })
                                        .show()
                                }
                            } else {
                                // Error in getting data: show the invalid password message
                                Helper.showToast(
                                    applicationContext, applicationContext.resources.getString(
                                        R.string.msg_invalid_password
                                    ), Toast.LENGTH_LONG
                                )
                            }
                        } catch (e: JSONException) {
                            // A parse failure is only printed; the user sees no message in that
                            // case.
                            e.printStackTrace()
                        }

                    }
                }, object : Response.ErrorListener {
                    // Network or HTTP failures of the first request arrive here instead of
                    // onResponse.
                    @SuppressLint("ResourceAsColor")
                    override fun onErrorResponse(error: VolleyError) {
                        Log.e(
                            TAG,
                            "Processing account " + error
                        )
                        // Helper turns the Volley error into a user-facing message, which is then
                        // shown in a snackbar.
                        var errorMessage: String? = Helper.volleyHandlerErrors(error)
                        Helper.showSnackBar(this@DownloadDataActivity, errorMessage, Snackbar.LENGTH_LONG, "normal", "",
                            object : View.OnClickListener {
                                // The snackbar's action listener is empty, so its action button
                                // does nothing.
                                override fun onClick(view: View?) {}
                            })
                    }
                }) {
                // Body fields for the first step; the typed password is sent so the server can
                // check it, and a failed check comes back as error=true.
                override fun getParams(): MutableMap<String?, String?>? {
                    // Posting parameters to the download url
                    val params: MutableMap<String?, String?> =
                        HashMap()
                    params["email"] = emailET?.getText().toString()
                    params["password"] =
                        passwordET?.getText().toString()
                    params["uid"] = session!!.userId.toString()
                    // Marks this post as the wait-time check, as opposed to "download_ok" in the
                    // confirm step.
                    params["post_type"] = "time_to_download"
                    params["unique_id"] = session!!.userUid.toString()
                    return params
                }
            }

            // Adding request to request queue
            strReq.setShouldCache(false)
            // Caching was turned off just above, so each click reaches the server.
            AppController.getInstance()?.addToRequestQueue(strReq, "req_download")
            return null
        }


    }


}
