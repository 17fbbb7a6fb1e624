/*
 * Lets the signed-in user view and edit their account profile: text fields, gender, country,
 * birthday, phone number and profile photo. onCreate binds every view in profileView and then
 * calls readSaveUserProfile with "read_profile". The same method is later called with
 * "save_profile" to send the edited form, but only after checkValidation passes and, when the
 * email text differs from oldEmail, after a password dialog. The photo flow runs from the cropper
 * result in onActivityResult, which stores mCropImageUri and bitmap, to uploadImage, which reads
 * both on a background thread; removePhoto deletes the photo on the server. isCheckAge links the
 * date picker listener to checkValidation, and countryList is read by populateSpinner.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.github.ialokim.phonefield.PhoneEditText
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FirebaseFirestore
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.compressor.Compressor
import com.alrafen.sociabatt.model.Country
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.utilities.BaseDarkMode
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.PermissionsHelper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.RequestHandler
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener so that one onClick handles every button, photo and label that
 * profileView registers, telling them apart by view id.
 */
class EditUserProfileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate by casting applicationContext, which then records this activity as its
     * current activity.
     */
    protected var myAppGlobal: AppController? = null


    //UI Fields

    var etHeadline: EditText? = null
    /**
     * These view fields stay null until profileView looks them up after setContentView, so nothing
     * may use them earlier in onCreate.
     */
    var etFirstName: EditText? = null
    var etLastName: EditText? = null
    var etUsername: EditText? = null
    var etEmail: EditText? = null
    var etPhoneNumber: PhoneEditText? = null
    var etBio: EditText? = null
    var txtBirthday: TextView? = null

    var spGender: Spinner? = null
    var spCountries: Spinner? = null
    var pBar: ProgressBar? = null
    var db: SQLiteHandler? = null
    /**
     * Set to null on each successful crop and then decoded from the cropped URI; stays null if
     * decoding throws. uploadImage sends it only when the file is within the size limit.
     */
    private var bitmap: Bitmap? = null
    var ivUserProfile: SimpleDraweeView? = null
    /**
     * Holds the last cropped image. uploadImage reads its path with !!, so a crop must have
     * finished before an upload starts.
     */
    var mCropImageUri: Uri? = null

    /**
     * Created empty in onCreate; populateSpinner turns it into the list of names shown in the
     * country spinner.
     */
    var countryList: ArrayList<Country>? = null
    /**
     * submitProfileForm compares the email field text against this value. While it is null the
     * text never matches, so every save goes through the password dialog.
     */
    var oldEmail: String? = null
    var language: String? = null
    var languageD: String? = null
    var linearEditActivity: ConstraintLayout? = null
    /**
     * Shown by removePhoto and dismissed in both its success and error callbacks.
     */
    private var pDialog: ProgressDialog? = null
    var session: SessionManager? = null
    /**
     * Starts at the current time, seeds the date picker and receives the picked date, which
     * updateLabel then formats.
     */
    var myCalendar = Calendar.getInstance()
    /**
     * -1 means no birthday was picked on this screen, so checkValidation skips the age checks. 0
     * means the picked year failed InputValidation. Any other value is the age in years.
     */
    var isCheckAge = -1
    /**
     * Written only through setEnable.
     */
    private var isEnable: Boolean = false

    var baseDarkMode: BaseDarkMode? = null

    /**
     * The order matters: setContentView must run before profileView's findViewById calls, and
     * profileView must run before readSaveUserProfile, which uses pBar and linearEditActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_profile)

        countryList = ArrayList<Country>()
        db = SQLiteHandler(applicationContext)
        myAppGlobal = applicationContext as AppController
        myAppGlobal?.currentActivity = this

        setupActionBar()
        profileView()

        // Session Manager
        session = SessionManager(applicationContext)

        // Clears the session's country value every time this screen is created.
        session!!.country = ""

        // get language from shared preference
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        // Language of the device itself, kept next to the saved app language.
        languageD = Helper.getDeviceLanguage()

        // If the session has no user id, no profile request is sent and the form keeps its layout
        // defaults.
        val userId = session!!.userId

        if (userId != null) readSaveUserProfile(userId.toInt(), "read_profile")
    }

    /**
     * Gives the bar a flat look, an up arrow and the account title; onSupportNavigateUp handles
     * the arrow.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.elevation = 0f
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = applicationContext.resources.getString(R.string.lbl_title_account)
        }
    }

    /**
     * Up only closes this activity, so unsaved edits are dropped without a prompt.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Each id is tested in its own if rather than an else chain; the photo and its label share one
     * branch.
     */
    override fun onClick(view: View) {

        if (view.id == R.id.btn_change_password) {
            val changePasswordActivity =
                Intent(this@EditUserProfileActivity, ChangePasswordActivity::class.java)
            // Sends the session's social login ids and stored password so the next screen can use
            // them.
            changePasswordActivity.putExtra("fbid", session!!.fbId)
            changePasswordActivity.putExtra("googleid", session!!.googleId)
            changePasswordActivity.putExtra("password", session!!.password)
            startActivity(changePasswordActivity)
        }

        if (view.id == R.id.btn_delete_account)
            startActivity(Intent(this@EditUserProfileActivity, DeleteAccountActivity::class.java))

        // The form is submitted only when every check in checkValidation passes.
        if (view.id == R.id.btn_save_profile) {
            if (checkValidation()) submitProfileForm()
        }

        if (view.id == R.id.input_birthday)
            // The picker opens on myCalendar's values: the current date at first, or the last date
            // picked.
            DatePickerDialog(
                this@EditUserProfileActivity,
                date,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()

        if (view.id == R.id.user_profile_photo || view.id == R.id.txt_change_photo) {
            // If PermissionsHelper returns false, the tap does nothing and the user has to tap
            // again.
            if (PermissionsHelper.requestMultiplePermissions(applicationContext, this)) {

                // With no old image stored there is nothing to remove, so the cropper opens
                // directly instead of the options list.
                if (session!!.oldUserImg == "") {
                    // Crops to a rectangle with a requested size of 400 by 400. The result comes
                    // back to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setActivityTitle("")
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setCropMenuCropButtonTitle("Done")
                        .setRequestedSize(400, 400)
                        .start(this)
                } else {
                    MaterialDialog.Builder(this)
                        .items(R.array.user_upload_image_options)
                        .itemsCallback(object : MaterialDialog.ListCallback {
                            override fun onSelection(
                                dialog: MaterialDialog,
                                view: View,
                                which: Int,
                                text: CharSequence?
                            ) {
                                // which follows the order of items in user_upload_image_options: 0
                                // opens the cropper, 1 removes the current photo, and any other
                                // index does nothing.
                                when (which) {
                                    0 -> CropImage.activity()
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .setActivityTitle("")
                                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                                        .setCropMenuCropButtonTitle("Done")
                                        .setRequestedSize(400, 400)
                                        .start(this@EditUserProfileActivity)

                                    1 -> {
                                        val uid = session!!.userId
                                        if (uid != null) removePhoto(uid.toInt())
                                    }
                                }
                            }
                        })
                        .show()
                }
            }
        }
    }

    /**
     * Locale.US keeps the month abbreviation in English whatever the device language is; month
     * index 0 and day 5 format as "Jan 05" followed by the year.
     */
    private fun updateLabel() {
        val myFormat = "MMM dd, yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        if (txtBirthday != null) txtBirthday!!.text = sdf.format(myCalendar.time)
    }

    /**
     * Finds every view, wires click listeners, sets phone field colors for night mode, fills the
     * gender spinner, applies typefaces and attaches live-validation watchers.
     */
    private fun profileView() {
        val button = findViewById<Button>(R.id.btn_save_profile)
        button.setOnClickListener(this)
        val delete_account = findViewById<Button>(R.id.btn_delete_account)
        delete_account.setOnClickListener(this)
        val change_password = findViewById<Button>(R.id.btn_change_password)
        change_password.setOnClickListener(this)

        txtBirthday = findViewById(R.id.input_birthday)
        if (txtBirthday != null) txtBirthday!!.setOnClickListener(this)
        etHeadline = findViewById(R.id.input_headline)
        etFirstName = findViewById(R.id.input_firstname)
        etLastName = findViewById(R.id.input_lastname)
        etUsername = findViewById(R.id.input_username)
        etEmail = findViewById(R.id.input_email)
        etPhoneNumber = findViewById(R.id.input_phonenumber)
        // Checks only the app-wide default night mode, once, while the screen is built. The phone
        // field colors do not follow a mode change made while this screen is open.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            if (etPhoneNumber != null) etPhoneNumber!!.editText?.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.search_white)
            )

            etPhoneNumber?.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.background_page))
        }
        else {
            if (etPhoneNumber != null) etPhoneNumber!!.editText?.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.gray)
            )
        }
        etBio = findViewById(R.id.input_bio)
        spGender = findViewById(R.id.spGender)
        pBar = findViewById(R.id.progressBar)
        linearEditActivity = findViewById(R.id.linear_edit_activity)

        // Gender choices come from a string-array resource, so their order is fixed by that
        // resource.
        val genderAdapter =
            ArrayAdapter.createFromResource(this, R.array.gender_array, R.layout.spinner_item)
        genderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        if (spGender != null) spGender!!.adapter = genderAdapter

        ivUserProfile = findViewById(R.id.user_profile_photo)
        if (ivUserProfile != null) ivUserProfile!!.setOnClickListener(this)

        val changeTxtPhoto = findViewById<TextView>(R.id.txt_change_photo)
        changeTxtPhoto.setOnClickListener(this)

        // getInstance is used with ?., so if it returns null the typefaces are skipped rather than
        // crashing.
        val appController = AppController.getInstance()
        appController?.setTypeface(txtBirthday);
        appController?.setTypeface(etHeadline);
        appController?.setTypeface(etFirstName);
        appController?.setTypeface(etLastName);
        appController?.setTypeface(etUsername);
        appController?.setTypeface(etEmail);
        appController?.setTypeface(etBio);

        (application as AppController).setTypeface(change_password);

        // Each edit re-runs the headline check and refreshes the headline counter against
        // MAXLENGTH, which is passed as the string "35".
        if (etHeadline != null) etHeadline!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                InputValidation.hasText(etHeadline!!)
                // The counter view is looked up again on every edit rather than kept in a field.
                val textLength: TextView = findViewById<View>(R.id.txt_counter_headline) as TextView
                Helper.updateTextLength(textLength, etHeadline!!, MAXLENGTH)

            }
        })

        // Re-checks the first name after every edit so its error state follows typing.
        if (etFirstName != null) etFirstName!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, star: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                InputValidation.hasText(etFirstName!!)
            }
        })
        // Same live check for the last name.
        if (etLastName != null) etLastName!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, star: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                InputValidation.hasText(etLastName!!)
            }
        })
        // Re-validates the email format after every edit.
        if (etEmail != null) etEmail!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, star: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                InputValidation.isEmailAddress(etEmail!!, true)
            }
        })

        // Only refreshes the bio counter; the bio has no required-text check.
        if (etBio != null) etBio!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, star: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {

                val textLength: TextView = findViewById<View>(R.id.txt_counter_bio) as TextView
                // The bio counter is measured against MAXLENGTHLONG, which is 150.
                Helper.updateTextLength(textLength, etBio!!, MAXLENGTHLONG)
            }
        })
    }

    /**
     * Writes the picked year, month and day into myCalendar, then validates using only the year.
     */
    private val date: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val currentYear = Calendar.getInstance()
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = monthOfYear
            myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            // Worked example: current month index 2 and day 5 give 205, while birth month index 5
            // and day 10 give 510. Since 205 < 510, one is subtracted, so a year difference of 14
            // becomes an age of 13.
            isCheckAge = InputValidation.isBirthdayValid(year)

            // a valid birthday is replaced by the age in years
            if (isCheckAge == 1)
                // A valid birthday is turned into an age in whole years, one less when this year's
                // birthday has not come yet. A date less than 13 years ago stores 12 or less, and
                // checkValidation rejects it as under 13.
                isCheckAge = currentYear[Calendar.YEAR] - year -
                        (if (currentYear[Calendar.MONTH] * 100 + currentYear[Calendar.DAY_OF_MONTH] <
                            monthOfYear * 100 + dayOfMonth) 1 else 0)

            // The label is updated even when the date is rejected, so an invalid date still
            // appears in the field.
            updateLabel()
        }


    /**
     * Serves both loading and saving; post_type, "read_profile" or "save_profile", is sent with
     * the request and also passed to the response listener. It shows the progress bar and hides
     * the form, and does not restore them itself.
     */
    fun readSaveUserProfile(uid: Int, post_type: String) {
        pBar?.visibility = View.VISIBLE
        linearEditActivity?.visibility = View.GONE
        val readUserProfileRequest = SaveProfileRequest(
            this, uid, post_type, 1,
            AppConfig.URL_USERPROFILE,
            ReadSaveUserProfileListener(this,post_type),
            ReadSaveUserProfileErrorListener(this))

        // Turning off Volley's cache makes every read or save go to the server instead of reusing
        // an earlier response.
        readUserProfileRequest.setShouldCache(false)

        // retry only once
        readUserProfileRequest.retryPolicy = DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(readUserProfileRequest, "req_load_profile")
    }

    /**
     * Shows a blocking spinner, sends the removal request and reports the result from the "error"
     * flag in the JSON reply.
     */
    private fun removePhoto(uid: Int) {
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(
            this@EditUserProfileActivity,
            resources.getString(R.string.lbl_remove_photo_loading)
        )

        val removePhotoRequest = RemovePhotoRequest(
            this, uid, 1,
            AppConfig.URL_USER_UPLOAD,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    // The dialog is dismissed before parsing, so it closes even when the JSON
                    // turns out to be malformed.
                    pDialog!!.dismiss()
                    try {
                        // The reply must be a JSON object with a boolean "error". A parse failure
                        // or a missing key ends in the catch, which shows no message.
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")
                        if (!error) {
                            Helper.showToast(
                                applicationContext,
                                applicationContext.resources.getString(R.string.msg_image_removed),
                                Toast.LENGTH_LONG
                            )

                            // On success the default avatar replaces the photo and the session's
                            // stored edit-profile image name is cleared.
                            ivUserProfile?.setImageResource(R.drawable.user_avatar);
                            session!!.oldEditProfileUserImg = "";
                        } else {
                            Helper.showToast(
                                applicationContext,
                                applicationContext.resources.getString(R.string.msg_error_image_removed),
                                Toast.LENGTH_LONG
                            )
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            },

            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    // Helper turns the Volley error into a message shown in a snackbar; the dialog
                    // is closed afterwards.
                    val message: String? = Helper.volleyHandlerErrors(error);
                    Helper.showSnackBar(
                        this@EditUserProfileActivity,
                        message,
                        Snackbar.LENGTH_LONG,
                        "action", "", RemovePhotoEmptyClickListener
                    )
                    pDialog!!.dismiss()
                }
            })

        // Caching is off, so a repeated removal always reaches the server.
        removePhotoRequest.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(
            removePhotoRequest,
            "req_load_profile"
        )

    }

    /**
     * A changed email needs the password first. The dialog accepts 6 to 20 characters and marks
     * out-of-range input in main_red, and SubmitProfileFormListener handles the confirm button. An
     * unchanged email saves directly.
     */
    private fun submitProfileForm() {
        // Check if user changed his email
        if (etEmail?.text.toString() != oldEmail) MaterialDialog.Builder(this)
            .negativeText(applicationContext.resources.getString(R.string.lbl_cancel))
            .inputRangeRes(6, 20, R.color.main_red)
            .content(applicationContext.resources.getString(R.string.lbl_confirm_password))
            .inputType(
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            )
            .input("", "", SubmitProfileInputCallback)
            .onPositive(SubmitProfileFormListener(this))
            .show() else {
            // No password is needed when the email is unchanged, so the save request is sent right
            // away.
            val uid = session!!.userId
            if (uid != null) readSaveUserProfile(uid.toInt(), "save_profile")
        }
    }

    /**
     * The field checks do not stop at the first failure, so every field shows its error state
     * together. Example: an empty first name with all other fields valid returns false. The
     * birthday checks return at once.
     */
    private fun checkValidation(): Boolean {

        var valid = InputValidation.hasText(etHeadline!!)

        if (!InputValidation.hasText(etFirstName!!))
            valid = false

        if (!InputValidation.hasText(etLastName!!))
            valid = false

        // The phone number is optional: an empty raw input skips the check, and only a non-empty,
        // invalid number blocks saving.
        if (etPhoneNumber?.rawInput != "") {
            if (!(etPhoneNumber!!.isValid)) {
                val msgPhoneInvalid: String? =
                    AppController.getContext()?.resources?.getString(R.string.msg_invalid_phone)
                Helper.showToast(applicationContext, msgPhoneInvalid, Toast.LENGTH_LONG)
                valid = false
            }
        }

        // Age checks run only after a date was picked in this session; a birthday loaded with the
        // profile is not rechecked here.
        if (isCheckAge != -1) {
            if (isCheckAge == 0) {
                val msgInvalidBirthday: String? =
                    AppController.getContext()?.resources?.getString(R.string.msg_invalid_bod)
                Helper.showToast(applicationContext, msgInvalidBirthday, Toast.LENGTH_LONG)
                return false
            }

            // An age of 12 shows the age message and fails; 13 passes.
            if (isCheckAge < 13) {
                val msgInvalidAge: String? =
                    AppController.getContext()?.resources?.getString(R.string.msg_invalid_age)
                Helper.showToast(applicationContext, msgInvalidAge, Toast.LENGTH_LONG)
                return false
            }
        }

        return valid
    }

    /**
     * Builds the list of country names and preselects the one equal to the session's county value.
     * When several names match, the last one wins; when none match, index 0 is selected.
     */
    fun populateSpinner() {
        // Spinner Drop down elements
        val countries: MutableList<String> = ArrayList()
        var pos = 0
        // Relies on countryList being non-null, which onCreate guarantees.
        for (i in countryList!!.indices) {
            countries.add(countryList!![i].getName())
            if (countryList!![i].getName() == session!!.county) {
                pos = i
            }

        }
        // The country spinner is looked up here rather than in profileView, so spCountries stays
        // null until this method runs.
        spCountries = findViewById(R.id.spCountries)

        // Creating adapter for spinner
        Helper.populateSpinnerData(countries, spCountries!!, this)

        // attaching data adapter to spinner
        spCountries!!.setSelection(pos)


    }

    /**
     * doInBackground only builds the request and adds it to Volley's queue, then returns null at
     * once. The network call runs on Volley's own threads and its result reaches the listeners
     * built here.
     */
    inner class getAllCountries : AsyncTask<Void, Void, Void>() {
        /**
         * Gives code that holds this task a way back to the outer activity.
         */
        val activity: EditUserProfileActivity get() = this@EditUserProfileActivity

        override fun doInBackground(vararg params: Void): Void? {

            val getAllCountriesRequest = CountriesRequest(
                this, 1,
                AppConfig.URL_COUNTRY,
                CountriesResponseListener(this),
                CountriesErrorListener(this))

            // Adding request to request queue
            getAllCountriesRequest.setShouldCache(false)
            AppController.getInstance()?.addToRequestQueue(getAllCountriesRequest,
                    "req_read_country")

            return null
        }

    }//end getAllCountries

    /**
     * Only results from the crop screen are handled; other request codes are passed to super and
     * otherwise ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (result != null) {
                // On success, if reading the URI needs storage permission, the permission is
                // requested with code 201 and the crop is not applied in this call.
                if (resultCode == Activity.RESULT_OK) {
                    val uri = result.uri
                    bitmap = null
                    if (CropImage.isReadExternalStoragePermissionsRequired(
                            this,
                            uri!!
                        )
                    ) {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            201
                        )
                    } else {
                        // The preview is set from the URI even when decoding the bitmap fails, so
                        // what the user sees can differ from what bitmap holds.
                        mCropImageUri = uri
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(
                                contentResolver,
                                uri
                            )
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        ivUserProfile?.setImageURI(uri)
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // Shows the cropper's own error text in the toast.
                    Helper.showToast(
                        this,
                        "Cropping failed: " + result.error.toString(),
                        Toast.LENGTH_LONG
                    )
                }
            }
        }
    }

    /**
     * Encodes the cropped image and posts it on a background thread. A new task object is made on
     * every call because an AsyncTask can be executed only once.
     */
    fun uploadImage() {
        //Uploading code
        class UploadImage : AsyncTask<Bitmap, Void, String>() {

            private val requestHandler = RequestHandler()

            /**
             * Any non-empty response counts as success without being parsed; only an empty string
             * gives the error toast.
             */
            override fun onPostExecute(s: String) {
                super.onPostExecute(s)
                if (s != "") Helper.showToast(
                    applicationContext,
                    applicationContext.resources.getString(R.string.msg_profile_image_saved),
                    Toast.LENGTH_LONG
                ) else Helper.showToast(
                    applicationContext,
                    applicationContext.resources.getString(R.string.msg_error_occurred),
                    Toast.LENGTH_LONG
                )
            }

            /**
             * Runs off the main thread, so the blocking steps below do not freeze the screen.
             */
            override fun doInBackground(vararg params: Bitmap?): String {
                val b = params[0]
                // A one-slot array holds the encoded image.
                val uploadImage = arrayOfNulls<String>(1)
                val source = File(mCropImageUri!!.path)
                // Size in kilobytes: 512000 bytes gives 500.0. If that is over IMAGE_SIZE_LIMIT,
                // the file is compressed and encoded; otherwise the decoded bitmap is encoded.
                val fileSize = (source.length().toDouble() / 1024)
                val imageCompression = fileSize > AppConfig.IMAGE_SIZE_LIMIT
                if (imageCompression) {
                    // blockingFirst holds this background thread until the compressor emits its
                    // first file. Any throwable is logged and the image value becomes null.
                    uploadImage[0] = try {
                        ImageUtil.getStringImage(
                            Compressor(applicationContext).compressToFileAsFlowable(source)
                                .subscribeOn(Schedulers.io())
                                .blockingFirst()
                        )
                    } catch (throwable: Throwable) {
                        Log.e("Throwable__", throwable.toString())
                        null
                    }
                } else uploadImage[0] = if (b != null) ImageUtil.getStringImage(b) else null

                // Form fields for the upload request. The ids are turned into strings, so a null
                // id is sent as the text "null".
                val data = HashMap<String, String?>()
                data[UPLOAD_KEY] = uploadImage[0]
                data["image_name"] = session!!.userImg
                data["old_image"] = session!!.oldUserImg
                data["user_id"] = session!!.userId.toString() + ""
                data["user_unique_id"] = session!!.userUid.toString() + ""
                data["post_type"] = "save_user_image"

                // The POST completes on this thread, and its response string is what onPostExecute
                // receives.
                return requestHandler.sendPostRequest(AppConfig.URL_USER_UPLOAD, data)


            }
        }

        val ui = UploadImage()
        ui.execute(bitmap)

    }

    fun setEnable(enable: Boolean) {
        isEnable = enable
    }

    /**
     * Writes the user's name and image path to a Firestore document in "users". set without merge
     * replaces the whole document, so only these two fields remain.
     */
    fun UpdateUserInChatFirestore() {
        val db = FirebaseFirestore.getInstance()
        val userData = LinkedHashMap<String, String?>()
        userData["fullName"] = session?.fullName
        // Path built as userId_userUid/userImg; userId 42, uid "abc" and image "p.jpg" give
        // "42_abc/p.jpg", and a null part appears as "null".
        userData["profileImage"] = session?.userId.toString() + "_" +
                session?.userUid + "/" +
                session?.userImg


        // The document id is the unique user id as a string, so each user has one document in the
        // collection.
        db.collection("users").document(session?.userUid.toString())
                .set(userData)
                .addOnSuccessListener(OnSuccessListener<Void> {
                    Log.d("UpdateUserInChat", "DocumentSnapshot successfully written!")
                })
                .addOnFailureListener(UpdateFailureListener())
    }

    companion object {

        private const val TAG = "EditProfileActivity"

        /**
         * Form field name that carries the encoded image in uploadImage's request.
         */
        const val UPLOAD_KEY = "image"
        /**
         * Counter limits are strings because Helper.updateTextLength receives them in that form:
         * 35 for the headline and 150 for the bio.
         */
        private const val MAXLENGTH = "35"
        private const val MAXLENGTHLONG = "150"
    }
}
