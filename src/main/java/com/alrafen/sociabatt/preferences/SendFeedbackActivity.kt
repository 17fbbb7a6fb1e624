/*
 * Sends a feedback ticket from the user to the server. On creation it reads the user's email and
 * name from the session, fills the email field and keeps the submit button disabled until the
 * suggestion box holds text. A click turns the spinner choice into a topic id and builds a
 * subject, then POSTs the form through the app-wide Volley queue while a spinner dialog is shown.
 * On a reply with no error flag it toasts and returns to settings; otherwise it shows a toast or a
 * snackbar.
 */
package com.alrafen.sociabatt.preferences

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.BaseActivity
import org.json.JSONException
import org.json.JSONObject

class SendFeedbackActivity : BaseActivity(), View.OnClickListener {


    private var spSuggestionType: Spinner? = null
    private var suggestion: EditText? = null
    private var btnSubmit: Button? = null
    private var session: SessionManager? = null
    private var pDialog: ProgressDialog? = null
    private var email: String? = null
    private var suggestiontext: String? = null
    /**
     * Set by getTopicId on each click and read later by getParams, when Volley builds the request
     * body.
     */
    var topicid: String? = null
    private var myAppGlobal: AppController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_feedback)

        // Session Manager
        session = SessionManager(applicationContext)

        // Progress Dialog
        pDialog = ProgressDialog(this)
        // This dialog is replaced by the spinner dialog made in submitOsTicketForm.
        pDialog!!.setCancelable(false)

        setupActionBar()

        // Fetching user details from session
        email = session!!.userEmail

        // Only shows the session email; the request sends the stored email field, so edits made
        // here are not submitted.
        val inputEmail = findViewById<View>(R.id.input_your_email) as EditText
        inputEmail.setText(session!!.userEmail)
        //Enable typeface
        val app = AppController.instance
        app?.setTypeface(inputEmail)
        // Registers this activity as the app's current activity, which assumes the application
        // class is AppController.
        myAppGlobal = applicationContext as AppController
        myAppGlobal?.currentActivity = this

        // The text watcher set up here dereferences btnSubmit, which is assigned only below, so no
        // text change may fire before then.
        submitViews()
        btnSubmit = findViewById(R.id.btn_submit)
        // Starts disabled because the suggestion box starts empty; the watcher enables it later.
        btnSubmit!!.isEnabled = false
        btnSubmit!!.setOnClickListener(this)
        val appController = application as AppController
        appController.setTypeface(btnSubmit)

    }


    private fun submitViews() {


        spSuggestionType = findViewById(R.id.spSuggestionType)
        suggestion = findViewById(R.id.input_your_suggestion)

        val appController = AppController.instance
        appController?.setTypeface(suggestion)

        // Each edit re-checks whether the submit button may be enabled.
        suggestion?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                checkSubmitbuttonStatus()
            }
        })

        // The entries come from a string array, and getTopicId matches the selected text against
        // single string resources, so those labels must be identical.
        val adapter =
                ArrayAdapter.createFromResource(this, R.array.suggestion_type, R.layout.spinner_item)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spSuggestionType?.adapter = adapter
    }

    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onClick(view: View) {
        suggestion = findViewById(R.id.input_your_suggestion)
        suggestiontext = suggestion?.getText().toString()
        val spSelection = spSuggestionType?.selectedItem.toString()
        getTopicId(spSelection)
        // For a choice "Feedback" and uid "42", the subject is "Feedback _ 42".
        val subject = String.format("%s %s %s", spSelection, "_", session!!.userUid)
        //Submit your ticket
        submitOsTicketForm(session!!.fullName, email, subject, suggestiontext)

    }

    private fun checkSubmitbuttonStatus() {

        suggestiontext = suggestion?.getText().toString()
        // Any text of length one or more enables the button, so whitespace-only text also counts;
        // clearing the box disables it again.
        if (!suggestiontext.isNullOrEmpty() && suggestiontext!!.isNotEmpty()) {
            btnSubmit!!.isEnabled = true
            btnSubmit!!.setBackgroundResource(R.drawable.button_green)
        } else {
            btnSubmit!!.isEnabled = false
            btnSubmit!!.setBackgroundResource(R.drawable.button_gray)
        }

    }

    private fun submitOsTicketForm(fullName: String?, email: String?, subject: String?, message: String?) {
        // The dialog stays up until the success or error listener dismisses it.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_submitting))

        val strReq = object : StringRequest(Request.Method.POST, AppConfig.URL_SUBMITTICKET, Response.Listener { response ->

            pDialog!!.dismiss()

            try {
                val jResponse = JSONObject(response)
                // Check for error node in json
                val error = jResponse.getBoolean("error")
                pDialog!!.dismiss()


                // The reply must be JSON with a boolean "error" key; a missing key or non-JSON
                // body raises JSONException and goes to the catch below.
                if (!error) {
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_ticketsumbitted_successfully), Toast.LENGTH_LONG)
                    //Return to settings
                    val returnToMain = Intent(this@SendFeedbackActivity, SettingsActivity::class.java)
                    startActivity(returnToMain)
                    // Finishing after starting settings keeps this form off the back stack once
                    // the ticket is sent.
                    finish()

                } else {
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_ticket_notsubmitted), Toast.LENGTH_LONG)

                }

            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
                Helper.showToast(applicationContext, "Json error: " + e.message, Toast.LENGTH_LONG)
            }

        }, Response.ErrorListener { error ->
            Log.e(TAG, "SUBMIT Error: " + error.message)
            // Turns the Volley error into a message for the user before it is shown in the
            // snackbar.
            val errorMsg = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this@SendFeedbackActivity, errorMsg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
            })
            pDialog!!.dismiss()
        }) {

            // Runs when the request body is encoded, so the values are those captured at the call,
            // plus topicid as it stands then.
            override fun getParams(): Map<String, String?> {
                // Posting params to post url
                val params = HashMap<String, String?>()
                params["fullname"] = fullName
                params["email"] = email
                params["subject"] = subject
                params["message"] = message
                params["topicid"] = topicid //1 general inquiry, 2 suggestion and feedback, 10 report a problem, 12 anything else
                params["post_type"] = "submit_ticket"
                return params
            }

        }

        // Turned off so a POST response is never served from cache.
        strReq.setShouldCache(false)
        // Adding the request to request queue
        val app = AppController.instance
        // The tag "req_submit" marks this request in the shared queue.
        app?.addToRequestQueue(strReq,"req_submit")

    }


    private fun getTopicId(spSelection: String) {
        // Compares the chosen label with three resource strings; any other label gets "12". For
        // example, the "report a problem" label gives "10".
        topicid = if (spSelection == applicationContext.resources.getString(R.string.lbl_suggestion_feedback)) {
            "2"
        } else if (spSelection == applicationContext.resources.getString(R.string.lbl_suggestion_general_inquiry)) {
            "1"

        } else if (spSelection == applicationContext.resources.getString(R.string.lbl_suggestion_report_a_problem)) {
            "10"
        } else {
            "12"
        }


    }

    companion object {

        /**
         * Log tag used by the error listener.
         */
        const val TAG = "SendFeedbackActivity"
    }


}
