/*
 * Lets a signed-in user deactivate or reactivate their account after choosing a close reason and
 * entering their password. onCreate builds the views and starts a POST that fetches the reasons,
 * adding one radio button per reason whose id is the reason's id. Clicking the link trims the
 * password and calls deactivateAccount. That method first runs setCloseAccountReason, which fills
 * reasonId and finalNameReason for the request body to read. The server's isDeactivated value then
 * updates the session status and either shows a dialog that logs the user out or returns them to
 * MainActivity.
 */
package com.alrafen.sociabatt.preferences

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
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.CloseAccountReason
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.BaseActivity
import com.alrafen.sociabatt.view.MainActivity
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class DeactivateAccountActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the user id, email and status; status "5" is read as deactivated, and "1" is written
     * back on reactivation.
     */
    var session: SessionManager? = null
    var db: SQLiteHandler? = null
    private var radioGroup: RadioGroup? = null
    private var etOtherReason: EditText? = null
    private var etPassword: TextView? = null
    private var linkDeactivate: TextView? = null
    /**
     * Set by setCloseAccountReason from the checked radio button id, so it equals a reason id, or
     * -1 when nothing is checked.
     */
    var reasonId: Int = 0
    /**
     * Sent as close_reasons: the checked button's label, or the typed explanation when the last
     * reason is chosen.
     */
    var finalNameReason: String? = null
    /**
     * Reasons are kept in server order; the last entry is treated as the free-text reason by both
     * the checked-change listener and setCloseAccountReason.
     */
    private var lsReasons: ArrayList<CloseAccountReason>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deactivate_account)

        session = SessionManager(applicationContext)
        db = SQLiteHandler(applicationContext)

        radioGroup = findViewById(R.id.radioGroup)
        etOtherReason = findViewById(R.id.etOtherReason)
        linkDeactivate = findViewById(R.id.link_deactivate)
        etPassword = findViewById(R.id.input_password)

        linkDeactivate?.setOnClickListener(this)

        setupActionBar()

        // The reasons arrive asynchronously, so until the response is handled the group has no
        // buttons and lsReasons is empty.
        getCloseAccountReasons("close_account_reasons")

        // The last reason is "other" and needs a free-text explanation
        radioGroup?.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == lsReasons!![lsReasons!!.size - 1].id) {
                // checkedId can be compared with a reason id because each radio button is given
                // its reason's id when it is created.
                etOtherReason?.visibility = View.VISIBLE
            } else {
                etOtherReason?.visibility = View.GONE
                // Clearing the text stops an earlier explanation from showing again if the last
                // reason is picked later.
                etOtherReason?.setText("")
            }
        }

        Helper.forceHideKeyboard(window)

        // A deactivated account gets the green Activate link; every other status gets the red
        // Deactivate link.
        if (session!!.userStatus == "5") {
            updateUi(1)
        } else {
            updateUi(0)
        }

    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.link_deactivate -> {

                val params = Bundle()
                Helper.setFirebaseLogEvent("deactivate_account", params)

                // The loop below strips every character at or below ' ' from both ends. For "  pw
                // \n", first stops at 2 and last at 3, giving "pw". An all-blank string leaves
                // first at last + 1, giving "".
                val s = etPassword?.text.toString()
                var first = 0
                var last = s.length - 1
                var isFirstTrim = false
                while (first <= last) {
                    val c = if (!isFirstTrim) s[first] else s[last]
                    val isWhiteSpace = c <= ' '
                    if (!isFirstTrim) {
                        if (!isWhiteSpace) isFirstTrim = true else first++
                    } else {
                        if (!isWhiteSpace) break else last--
                    }
                }

                val password = s.subSequence(first, last + 1).toString()

                // Nothing is sent when the session has no user id.
                val profileId = session!!.userId
                if (profileId != null) {
                    // The same post_type is sent for both deactivation and activation; the
                    // isDeactivated value in the response decides which branch runs.
                    deactivateAccount(profileId, "deactivate_account", password)
                }

            }

        }

    }

    private fun deactivateAccount(uid: Int, post_type: String, password: String) {

        // This must run before the request is queued. It rejects a missing reason or an empty
        // explanation, and sets reasonId and finalNameReason, which getParams reads when Volley
        // builds the body.
        if (!setCloseAccountReason())
            return

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_SETTINGS, Response.Listener<String> { response ->
            try {
                val jsonObject = JSONObject(response)

                // A true error flag is reported to the user as an invalid password (see the else
                // branch).
                val error = jsonObject.getBoolean("error")
                if (!error) {
                    val isDeactivated = jsonObject.getInt("isDeactivated")
                    // 1 means the account is now deactivated; any other value is handled as
                    // reactivation.
                    if (isDeactivated == 1) {  // deactivate
                        // Saving the status lets onCreate show the Activate link the next time the
                        // screen opens.
                        session!!.userStatus = "5"

                        updateUi(isDeactivated)

                        // The dialog cannot be dismissed by touching outside it or by pressing
                        // back, so the user leaves only through OK, which logs them out.
                        MaterialDialog.Builder(this@DeactivateAccountActivity)
                                .content(this@DeactivateAccountActivity.resources.getText(R.string.msg_deactivate))
                                .positiveText(R.string.lbl_ok)
                                .canceledOnTouchOutside(false)
                                .cancelable(false)
                                .onPositive { _, _ ->
                                    if (db != null) {
                                        Helper.logoutUser(session!!, db!!, this@DeactivateAccountActivity, AppController.context)
                                    }
                                }.show()

                    } else {  // activate
                        session!!.userStatus = "1"

                        updateUi(isDeactivated)

                        // After reactivation the user goes back to the main screen, and this
                        // activity finishes.
                        val i = Intent(applicationContext, MainActivity::class.java)
                        startActivity(i)
                        finish()

                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_activate), Toast.LENGTH_LONG)
                    }
                    
                } else {
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_invalid_password), Toast.LENGTH_LONG)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }, Response.ErrorListener { e ->
            Log.e(TAG, "profile Error: " + e.message)

            val err = Helper.volleyHandlerErrors(e)

            // The error text comes from Helper.volleyHandlerErrors; the snackbar's retry action
            // here does nothing.
            Helper.showSnackBar(this@DeactivateAccountActivity, err, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry)) {

            }

        }) {

            /**
             * Request body parameters
             */
            override fun getParams(): Map<String, String> {
                // The app language is read from shared preferences, with "dv" as the default.
                val appLang = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                // The map is typed String? because the session email and finalNameReason can be
                // null, and it is cast to the non-null type Volley's getParams signature requires.
                val params = HashMap<String, String?>()
                params["uid"] = uid.toString()
                params["email"] = session!!.userEmail
                params["post_type"] = post_type
                params["password"] = password
                params["close_reasons"] = finalNameReason
                params["reason_id"] = reasonId.toString()
                params["app_lang"] = appLang
                params["device_lang"] = Helper.getDeviceLanguage()

                @Suppress("UNCHECKED_CAST")
                return params as Map<String, String>
            }
        }

        // Caching is turned off so each POST reaches the server instead of being served from
        // Volley's cache.
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "req_load_profile")
    }

    /**
     * 1 shows a green Activate label and any other value a red Deactivate label; the link is
     * visible in both cases.
     */
    fun updateUi(isDeactivated: Int) {

        if (isDeactivated == 1) {
            linkDeactivate?.setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
            // The link stays shown so the user can send the activate request.
            linkDeactivate?.visibility = View.VISIBLE
            linkDeactivate?.text = applicationContext.resources.getString(R.string.lbl_activate)
        } else {
            linkDeactivate?.setTextColor(ContextCompat.getColor(applicationContext, R.color.main_red))
            linkDeactivate?.text = applicationContext.resources.getString(R.string.lbl_deactivate)
            linkDeactivate?.visibility = View.VISIBLE
        }
    }

    fun getCloseAccountReasons(post_type: String) {

        // The list is recreated on each call, including retries, so a failed load leaves it empty.
        lsReasons = ArrayList()

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_SETTINGS, Response.Listener<String> { response ->
            try {
                val jsonObject = JSONObject(response)

                val error = jsonObject.getBoolean("error")
                if (!error) {

                    val jsonArray = jsonObject.getJSONArray("close-accounts-reasons")

                    var i = 0

                    val size = jsonArray.length()

                    while (i < size) {
                        val dataObject = jsonArray.getJSONObject(i)

                        // Each object must have id, name and status. A missing key throws
                        // JSONException, which is caught below; reasons added before the bad entry
                        // stay in the list and the group.
                        val reason = CloseAccountReason(dataObject.getInt("id")
                                , dataObject.getString("name")
                                , dataObject.getInt("status"))

                        lsReasons!!.add(reason)

                        val rbn = AppCompatRadioButton(this@DeactivateAccountActivity)
                        // Using the reason id as the view id lets checkedRadioButtonId return the
                        // reason id directly.
                        rbn.id = reason.id
                        rbn.text = reason.name
                        radioGroup?.addView(rbn)

                        i += 1
                    }

                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }, Response.ErrorListener { e ->
            Log.e(TAG, "reasons Error: " + e.message)

            val err = Helper.volleyHandlerErrors(e)

            Helper.showSnackBar(this@DeactivateAccountActivity, err, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry)) {
                // Retry repeats the fetch with the same post_type.
                getCloseAccountReasons(post_type)
            }

        }) {

            /**
             * Request body parameters
             */
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["post_type"] = post_type

                return params
            }
        }

        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "close_account_reasons")
    }

    fun setCloseAccountReason(): Boolean {

        // RadioGroup reports -1 when no button is checked; 0 is used only when the group itself is
        // null.
        reasonId = if (radioGroup?.checkedRadioButtonId != null)
            radioGroup!!.checkedRadioButtonId
        else
            0

        if (reasonId != -1) {
            // The reason id doubles as the view id, so this finds the checked button.
            val radioButton = findViewById<View>(reasonId) as RadioButton
            var nameReason = radioButton.text as String
            // The last reason replaces the button label with the typed text, which must pass
            // InputValidation.hasText. If it fails, the method returns false and finalNameReason
            // keeps its previous value.
            if (lsReasons!![lsReasons!!.size - 1].id == reasonId) {
                nameReason = etOtherReason?.text.toString()
                val isOk = etOtherReason?.let { InputValidation.hasText(it) }
                if (!isOk!!) {
                    Helper.showToast(applicationContext, AppController.context?.resources?.getString(R.string.msg_explain_other_reason), Toast.LENGTH_LONG)
                    return false
                }
            }
            finalNameReason = nameReason
        } else {
            // With nothing checked, the user is told to pick a reason and deactivateAccount sends
            // no request.
            Helper.showToast(applicationContext, AppController.context?.resources?.getString(R.string.msg_reason_not_selected), Toast.LENGTH_LONG)
            return false
        }

        return true
    }

    companion object {
        /**
         * Log tag used by both error listeners.
         */
        private val TAG = "DeactivateAccActivity"
    }

}
