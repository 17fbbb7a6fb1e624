/*
 * Lets a user ask for a password reset by entering a username or email, which is posted as a form
 * to AppConfig.URL_RESETPASSWORD. A text watcher keeps the reset button enabled only while the
 * field has text. A click validates the field, trims it and submits it. The JSON reply decides the
 * next step: a blocking dialog that leads to SocialLoginActivity, an error toast, or a snackbar
 * for network failures. The progress dialog is shared state: it is replaced when the request
 * starts and dismissed by whichever listener answers.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {
    private var btnReset: Button? = null
    private var etUsername: EditText? = null
    /**
     * Created as a non-cancelable dialog in onCreate, then replaced by the spinner from
     * submitResetForm. Both Volley listeners dismiss that spinner.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Holds the text of the last success dialog, chosen from the reply's status field.
     */
    internal var responseMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        pDialog = ProgressDialog(this)
        pDialog!!.setCancelable(false)
        setupActionBar()
        resetViews()
    }

    private fun resetViews() {
        etUsername = findViewById(R.id.input_usernameOrEmail)
        // Only afterTextChanged does work. It re-evaluates the button after every edit, including
        // the programmatic clears after a reply.
        etUsername?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                checkResetButtonStatus()
            }
        })

        btnReset = findViewById(R.id.btn_reset)
        btnReset!!.setOnClickListener(this)
        AppController.instance?.setTypeface(etUsername)
        (application as AppController).setTypeface(btnReset)
    }

    private fun setupActionBar() {
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The screen finishes before the keyboard is hidden. Both happen in the same call, so the
        // keyboard does not linger over the previous screen.
        this.finish()
        Helper.hideKeyboard(this)
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_reset -> {
                Helper.hideKeyboard(this)
                if (checkValidation()) {
                    val str = etUsername?.text.toString()
                    // Strips leading and trailing characters whose code is at or below a space, so
                    // control characters go too. For example, "  bob\t" is sent as "bob".
                    val trimmedString = str.trim { it <= ' ' }
                    submitResetForm(trimmedString)
                } else {
                    Helper.showToast(this, applicationContext.resources.getString(R.string.msg_contains_error),Toast.LENGTH_LONG)
                }
            }
        }
    }

    private fun submitResetForm(usernameOrEmail: String) {
        // The spinner appears before the request is queued. The success and error listeners both
        // dismiss it.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_resetting_password))
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_RESETPASSWORD, Response.Listener { response ->
            pDialog!!.dismiss()
            try {
                val jObj = JSONObject(response)
                // A reply that is not JSON, or has no boolean "error" field, throws JSONException
                // here and ends in the catch block below.
                val error = jObj.getBoolean("error")
                if (!error) {
                    // Clearing the field fires the text watcher, which greys out and disables the
                    // reset button.
                    etUsername?.setText("")
                    val user = jObj.getString("status")
                    // "3" = deleted account, "2" = blocked account
                    responseMsg = when (user) {
                        "3" -> {
                            applicationContext.resources.getString(R.string.msg_account_deleted)
                        }
                        "2" -> {
                            applicationContext.resources.getString(R.string.msg_account_blocked)
                        }
                        else -> {
                            applicationContext.resources.getString(R.string.msg_email_reset_password)
                        }
                    }

                    val builder = MaterialDialog.Builder(this@ResetPasswordActivity)
                        .content(responseMsg)
                    // The dialog cannot be closed by touching outside or pressing back. Only OK
                    // closes it, and OK opens SocialLoginActivity and finishes this screen, so
                    // back does not return here.
                    builder.positiveText(applicationContext.resources.getString(R.string.lbl_ok)).canceledOnTouchOutside(false)
                        .cancelable(false)
                        .onPositive { _, _ -> startActivity(Intent(this@ResetPasswordActivity,SocialLoginActivity::class.java))
                            finish() }
                        .show()
                } else {
                    val errorMsg = jObj.getString("error_msg")
                    // An unknown account keeps the typed text so the user can correct it. Any
                    // other server error clears the field.
                    if (errorMsg == "account_not_found") {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_account_not_found),Toast.LENGTH_LONG)
                    } else {
                        etUsername?.setText("")
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_occurred),Toast.LENGTH_LONG)
                    }
                }
            } catch (e: JSONException) {
                // A malformed reply is logged and the user is told that an error occurred.
                e.printStackTrace()
                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_occurred),Toast.LENGTH_LONG)
            }
        }, Response.ErrorListener { error ->
            val msg = Helper.volleyHandlerErrors(error)
            // The network error is turned into a message by the helper and shown with a retry
            // label. The spinner is dismissed afterwards.
            Helper.showSnackBar(this@ResetPasswordActivity, msg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { })
            pDialog!!.dismiss()
        }) {
            // Read once, when the request object is built. Its value is sent as app_lang with
            // every form post of this request.
            var language: String? = Helper.loadSharedPreference("keyLan","keysharedLan","dv")

            // Volley calls this to build the POST body. The four fields are the trimmed input, a
            // fixed post_type, the stored app language and the device language.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["usernameOrEmail"] = usernameOrEmail
                params["post_type"] = "reset_password"
                params["app_lang"] = language!!
                params["device_lang"] = Helper.deviceLanguage
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "req_resetpassword")
    }

    private fun checkValidation(): Boolean {
        return InputValidation.hasText(etUsername!!)
    }

    private fun checkResetButtonStatus() {
        // Any non-empty text counts, so a single space enables the red button. Validation and
        // trimming then happen on click.
        if (etUsername?.text.toString().length > 0) {
            btnReset!!.isEnabled = true
            btnReset!!.setBackgroundResource(R.drawable.button_red)
        } else {
            btnReset!!.isEnabled = false
            btnReset!!.setBackgroundResource(R.drawable.button_gray)
        }
    }

    companion object {
        const val TAG = "ResetActivity"
    }
}
