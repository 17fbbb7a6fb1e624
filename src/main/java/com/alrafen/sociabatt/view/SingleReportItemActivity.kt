/*
 * Shows one report loaded from the reports URL and lets the user delete it. onCreate binds the
 * views, then takes report_id from the intent extras and calls readSingleReport, which shows a
 * spinner, posts a ReadSingleReportRequest and fills the views from the JSON reply. On a network
 * error, ReadSingleReportErrorListener dismisses the spinner and offers a retry that reads the
 * extras again. The delete button opens a confirmation dialog whose OK posts a
 * DeleteReportItemRequest, which needs the report set by an earlier successful read, and a
 * successful delete hands item_position back as the result and closes the screen.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Reports
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class SingleReportItemActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set only by a successful read, and DeleteReportItemRequest reads its id, so a delete sent
     * before the load finishes throws.
     */
    var report: Reports? = null;
    /**
     * Created in onCreate before any request, because both request classes read userId from it.
     */
    var session: SessionManager? = null
    private var reportName: String? = null
    /**
     * Passed back unchanged in the result Intent after a successful delete.
     */
    private var itemPosition: String? = null

    private var tvReportTitle: TextView? = null
    private var tvReportedDate: TextView? = null
    private var txtReportNumber: TextView? = null
    private var tvReportStatus: TextView? = null
    private var tvReportReply: TextView? = null
    private var tvReportReplyTitle: TextView? = null
    private var tvReportsReplyDate: TextView? = null
    private var adminReplyImage: ImageView? = null

    /**
     * The launching Intent's extras, kept so the retry listener and the delete dialog can read
     * report_id again.
     */
    var b: Bundle? = null

    /**
     * Spinner for the current read. Each readSingleReport call replaces it, and either the success
     * callback or ReadSingleReportErrorListener dismisses it.
     */
    var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_report_item)

        // session manager
        session = SessionManager(applicationContext)

        setupActionBar()
        // Runs after setContentView, which findViewById needs, and before the extras are read,
        // because the title view is filled from report_name right below.
        reportView()

        b = intent.extras
        // Without extras no request is sent and the views stay empty.
        if (b != null) {

            reportName = b!!.getString("report_name")
            itemPosition = b!!.getString("item_position")

            tvReportTitle?.text = reportName

            val reportId = b!!.getString("report_id")
            // A missing report_id likewise skips the read.
            if (reportId != null) readSingleReport(reportId)
        }
    }

    /**
     * Binds the views and applies the app typeface. The delete button is kept only as a local, and
     * its clicks go to this activity's onClick.
     */
    private fun reportView() {
        tvReportTitle = findViewById(R.id.item_name)
        tvReportedDate = findViewById(R.id.item_reported_date)
        txtReportNumber = findViewById(R.id.item_number)
        tvReportStatus = findViewById(R.id.item_status)
        tvReportReply = findViewById(R.id.report_reply)
        tvReportReplyTitle = findViewById(R.id.reply_title)
        tvReportsReplyDate = findViewById(R.id.item_reply_date)
        val btnDeleteReport: Button = findViewById(R.id.btn_delete_report)
        adminReplyImage = findViewById(R.id.item_reply_image)

        // applying font
        val appController: AppController = application as AppController
        appController.setTypeface(tvReportTitle)
        appController.setTypeface(tvReportedDate)
        appController.setTypeface(txtReportNumber)
        appController.setTypeface(tvReportStatus)
        appController.setTypeface(tvReportReply)
        appController.setTypeface(tvReportReplyTitle)
        appController.setTypeface(btnDeleteReport)

        btnDeleteReport.setOnClickListener(this)

    }

    /**
     * Function to read single report.
     */
    fun readSingleReport(reportId: String) {
        // tag for volley request
        val cancelReq = "req_load_report"
        // Read and delete both post to this URL and differ only in their post_type field.
        val urlLoadManageReports = AppConfig.URL_REPORTS

        // Showing progress dialog before making http request
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
            this, applicationContext.resources.getString(R.string.lbl_loading)
        )

        val readReportRequest = ReadSingleReportRequest(
            this@SingleReportItemActivity,
            reportId,
            Request.Method.POST,
            urlLoadManageReports,
            success@{ response ->
                // Hiding the progress dialog after all task complete

                pDialog!!.dismiss()

                // The spinner is already dismissed at this point, so a malformed reply leaves no
                // spinner and only a printed stack trace.
                try {

                    val jObj = JSONObject(response)
                    // getBoolean throws JSONException when the error key is missing, and the catch
                    // below handles it.
                    val error = jObj.getBoolean("error")

                    if (!error) {
                        // Every key read here must be present. One missing key aborts before
                        // report is assigned, so the views keep their previous content.
                        val report = jObj.getJSONObject("report")
                        this@SingleReportItemActivity.report = Reports(
                            report.getString("id"),
                            report.getString("case_number"),
                            "",
                            report.getString("comments"),
                            report.getString("user_id"),
                            report.getString("reasonName"),
                            report.getString("created"),
                            report.getString("item_type"),
                            report.getString("admin_reply"),
                            report.getInt("status"),
                            report.getString("date_reply")
                        )

                        // Case number and both dates are shown exactly as the server sent them,
                        // with no formatting.
                        txtReportNumber?.text = this@SingleReportItemActivity.report?.caseNumber
                        tvReportedDate?.text = this@SingleReportItemActivity.report?.reportedDate
                        tvReportsReplyDate?.text =
                            this@SingleReportItemActivity.report?.dateReply

                        // Example: an admin_reply of "" hides the reply text, title, image and
                        // date, while any other text fills the reply and shows its title and date.
                        if (this@SingleReportItemActivity.report?.adminReply == "") {
                            tvReportReply?.visibility = View.GONE
                            tvReportReplyTitle?.visibility = View.GONE
                            this@SingleReportItemActivity.adminReplyImage!!.visibility =
                                View.GONE
                            tvReportsReplyDate?.visibility = View.GONE

                        } else {
                            tvReportReply?.text = this@SingleReportItemActivity.report?.adminReply
                            tvReportReplyTitle?.visibility = View.VISIBLE
                            tvReportsReplyDate?.visibility = View.VISIBLE
                        }

                        // The status text picks the badge background: Submitted gets
                        // button_primary, Reviewed gets button_green, and anything else, null
                        // included, gets button_red. The text color is the same in all three
                        // branches.
                        if (this@SingleReportItemActivity.report?.status == "Submitted") {
                            tvReportStatus?.setBackgroundResource(R.drawable.button_primary)
                            tvReportStatus?.setTextColor(Color.parseColor("#ffffff"))
                        } else if (this@SingleReportItemActivity.report?.status == "Reviewed") {
                            tvReportStatus?.setBackgroundResource(R.drawable.button_green)
                            tvReportStatus?.setTextColor(Color.parseColor("#ffffff"))
                        } else {
                            tvReportStatus?.setBackgroundResource(R.drawable.button_red)
                            tvReportStatus?.setTextColor(Color.parseColor("#ffffff"))
                        }
                        tvReportStatus?.text =
                            this@SingleReportItemActivity.report?.status

                    } else {
                        // Error loading the report
                        Helper.showToast(
                            applicationContext, applicationContext.resources
                                .getString(R.string.msg_error_loading), Toast.LENGTH_LONG
                        )
                    }

                } catch (e: JSONException) {
                    // Parse errors are only printed, so the user sees no message for them.
                    e.printStackTrace()
                }
            },
            ReadSingleReportErrorListener(this@SingleReportItemActivity)
        )

        // Adding request to request queue
        readReportRequest.setShouldCache(false)
        // Caching is off, so every open fetches fresh data. The ?. call queues nothing when
        // AppController.instance is null.
        AppController.instance?.addToRequestQueue(readReportRequest, cancelReq)
    }

    /**
     * Only the delete button is routed here. The dialog's OK reads report_id from the extras
     * again, while cancel or a missing id sends nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_delete_report -> {
                MaterialDialog.Builder(this)
                    .title(applicationContext.resources.getString(R.string.lbl_report_delete_confirmation))
                    .content(applicationContext.resources.getString(R.string.lbl_report_delete_undo))
                    .positiveText(applicationContext.resources.getString(R.string.lbl_ok))
                    .negativeText(applicationContext.resources.getString(R.string.lbl_cancel))
                    .onPositive { dialog, which ->
                        if (b != null) {
                            val reportId = b!!.getString("report_id")
                            if (reportId != null) deleteReportItem(
                                reportId,
                                "delete_report_item"
                            )
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Posts the delete for report_id with the given post_type. Unlike the read, it shows no
     * progress dialog.
     */
    private fun deleteReportItem(report_id: String, post_type: String) {
        // tag for volley request
        val cancelReq = "req_load_profile"
        val urlLoadProfile = AppConfig.URL_REPORTS

        val deleteReportRequest = DeleteReportItemRequest(this@SingleReportItemActivity,
            report_id,
            post_type,
            Request.Method.POST,
            urlLoadProfile,
            success@{ response ->

                try {

                    val jObj = JSONObject(response)
                    // A missing error key throws and is only printed, as in the read.
                    val error = jObj.getBoolean("error")

                    // Check for error node in json
                    if (!error) {
                        Helper.showToast(
                            applicationContext,
                            applicationContext.resources
                                .getString(R.string.msg_report_deleted), Toast.LENGTH_LONG
                        )
                        val reportedItemsActivityIntent = Intent(
                            applicationContext,
                            ReportedItemsActivity::class.java
                        )
                        reportedItemsActivityIntent.putExtra(
                            "item_position",
                            itemPosition
                        )
                        // Result code 1 carries item_position back to the launching activity.
                        setResult(1, reportedItemsActivityIntent)
                        // setResult must come before finish for the result to be delivered when
                        // this screen closes.
                        finish()
                    } else {
                        Helper.showToast(
                            applicationContext,
                            applicationContext.resources
                                .getString(R.string.msg_error_occurred), Toast.LENGTH_LONG
                        )
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, "report Error: " + error.message)
                // Errors leave the screen open and show a long snackbar whose retry action is the
                // shared DeleteReportItemRetryListener object.
                val errorMsg = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(
                    this@SingleReportItemActivity,
                    errorMsg,
                    Snackbar.LENGTH_LONG,
                    "action",
                    applicationContext.resources.getString(R.string.lbl_retry),
                    DeleteReportItemRetryListener
                )
            })

        // Adding request to request queue
        deleteReportRequest.setShouldCache(false)
        // Caching is off, so Volley never answers the delete from a stored response.
        AppController.instance?.addToRequestQueue(deleteReportRequest, cancelReq)
    }

    /**
     * Up navigation closes the screen without calling setResult, unlike a successful delete.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        // Shows the up arrow, whose press lands in onSupportNavigateUp.
        actionBar?.setDisplayHomeAsUpEnabled(true)

    }

    companion object {
        /**
         * Log tag used by the delete error handler.
         */
        const val TAG = "SingleReportActivity"
    }

}
