/*
 * Lets a user edit an existing battle: it loads the battle from the server, fills the title, the
 * statement or image fields and the topic and permission spinners, tracks whether anything
 * changed, and posts the edited values back. onCreate copies ids from the launching intent into
 * companion fields and finds the views, then readSingleBattle fetches the battle. Its response
 * builds the Battle, starts the permission and topic requests, attaches the edit listeners and,
 * after a return from the web image search, overwrites the form with the values carried in the
 * extras. Every text watcher and spinner listener reruns checkValidation, which drives the save
 * item through isEnable, and marks isValueChanged so leaving asks before discarding. Image slots
 * are replaced through the crop screen, and REQUEST_IMAGE_CASE tells onActivityResult which slot a
 * result belongs to.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.canhub.cropper.CropImage
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.Permission
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.InputValidation

import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in nullable fields that setupView fills, and most handlers dereference them
 * with !!, so setupView has to run before any listener or request callback touches them.
 */
class NewBattleEditActivity : BaseActivity() {
    var context: Context? = null
    var battle: Battle? = null
    private var pBar: ProgressBar? = null
    private var mImageFirstViewLayout: ConstraintLayout? = null
    private var mImageSecondViewLayout: ConstraintLayout? = null
    var view: View? = null

    var action_save_battle: MenuItem? = null

    var spPerm: Spinner? = null
    var spBattleTopic: Spinner? = null
    var adapterlifetimeType: ArrayAdapter<CharSequence>? = null
    var adapterTopicType: ArrayAdapter<CharSequence>? = null


    var txtTitle: EditText? = null

    var txtcounterFirst: TextView? = null
    var txtcounterSecond: TextView? = null

    var first_statement: EditText? = null
    var second_statement: EditText? = null

    var first_image: ImageView? = null
    var second_image: ImageView? = null

    var extras: Bundle? = null

    private var languageD: String? = null

    /**
     * Names the image slot that a pending crop result belongs to; the image layout click listeners
     * set it just before opening the crop screen.
     */
    var REQUEST_IMAGE_CASE = ""
    var firstImageName: String? = ""
    var secondImageName: String? = ""
    /**
     * Image content as produced by ImageUtil.getStringImage, replaced after a successful crop or a
     * return from the web image search.
     */
    var firstImageBitmap: String? = ""
    var secondImageBitmap: String? = ""
    /**
     * Image file names as they were when the battle loaded, or as carried back from the web
     * search; a crop changes only the current names, so these keep the earlier ones.
     */
    var oldFirstImageName: String? = ""
    var oldSecondImageName: String? = ""

    var firstStatement: String? = ""
    var secondStatement: String? = ""

    var firstImageUri = Uri.parse(" ")
    var secondImageUri = Uri.parse("")

    /**
     * Becomes true on the first detected edit and is never reset to false here; onDiscardChanges
     * reads it to decide whether to ask before closing.
     */
    var isValueChanged: Boolean = false

    /**
     * Holds the last validation result; onCreateOptionsMenu and onPrepareOptionsMenu copy it onto
     * the save item.
     */
    var isEnable = true

    var imageFieldsLayout: LinearLayout? = null

    //// Web image search
    var firstImageWebBitmap: String? = " "
    var secondImageWebBitmap: String? = " "
    var firstImageWebUri = Uri.parse("")
    var secondImageWebUri = Uri.parse("")
    var firstImagewebName: String? = ""
    var oldFirstImageWebName: String? = ""
    var secondImageWebName: String? = " "
    var oldSecondImageWebName: String? = ""

    var tfavv: Typeface? = null
    var battleidI: Int = 0
    var useridI: Int = 0
    var battleuidI = ""
    var userUniqueIdI = ""

    //topics
    var topicsList: ArrayList<Topic>? = null

    /**
     * Topic and permission labels as loaded, which the spinner listeners in editBattleScreen use
     * as baselines for change detection.
     */
    var initialtopic: String? = null
    var initialperm: String? = null
    private var battleType = ""
    private var pDialog: ProgressDialog? = null
    var language: String? = null


    /**
     * Order matters here: battleType has to be read from the extras before setupView so the right
     * field group is shown, setupView has to find the views before setupViewEditBattle attaches
     * listeners to them, and readSingleBattle comes last because its response writes into those
     * views.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battle_edit)
        setupActionBar()

        languageD = Helper.getDeviceLanguage()

        // The intent must carry extras or the !! throws. Ids are copied into the shared companion
        // fields only when BattleUId is present; otherwise the values from an earlier launch
        // remain.
        extras = intent.extras!!
        if (extras!!.getString("BattleUId") != null) {
            userid = extras!!.getInt("UserId")
            battleuid = extras!!.getString("BattleUId")
            battleid = extras!!.getInt("Battleid")
            userUniqueId = extras!!.getString("UserUniqueId")
            battleType = "${extras!!.getString("battleType")}"

        }

        //permissions
        permList = ArrayList()

        //topics
        topicsList = ArrayList()

        // context is the application-wide context from AppController rather than this activity;
        // readSingleBattle, ImageUtil.getFileName and the crop permission check all receive it.
        context = AppController.context
        isValueChanged = false

        // language falls back to "dv" when nothing is stored; readSingleBattle treats "dv" and
        // "lanDevice" as following the device language in languageD, while allTopics reacts only
        // to "fr" and "ar".
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")

        setupView()
        setupViewEditBattle()
        readSingleBattle(context, battleid)

        // Remove the temporary image left behind by the web image search
        if (Helper.loadSharedPreference("KEY_IMAGE_WEB_PATH", "KEYSHARED_IMAGE_WEB_PATH", "") != null) {

            // If the stored path names an existing file, the file is deleted and a media-scanner
            // broadcast asks the scanner to rescan that path so its index reflects the deletion.
            val webNewImage = Helper.loadSharedPreference("KEY_IMAGE_WEB_PATH", "KEYSHARED_IMAGE_WEB_PATH", " ")

            val imgFile = File(webNewImage)
            if (imgFile.exists()) {
                imgFile.delete()
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(webNewImage))))
            }
        }
    }

    /**
     * Attaches the first set of listeners right after setupView. The spinner listeners here mark
     * isValueChanged on any selection. editBattleScreen later replaces both spinner listeners with
     * ones that compare against the loaded values, but the title watcher added here stays in place
     * next to the one added there.
     */
    private fun setupViewEditBattle() {
        txtTitle!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val tv = findViewById<View>(R.id.txt_counter_battle) as TextView
                txtTitle = findViewById(R.id.battle_title)
                // The title counter is measured against MAXLENGTH, which is passed as the string
                // "100".
                Helper.updateTextLength(tv, txtTitle!!, MAXLENGTH)
                checkValidation(false)
                compareValueWithInitial(battle?.name, txtTitle!!.text.toString())
            }
        })
        spBattleTopic!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, i: Int, l: Long) {

                checkValidation(false)
                isValueChanged = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        spPerm!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, i: Int, l: Long) {

                checkValidation(false)
                isValueChanged = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    // ************************************* private methods *************************************//
    private fun setupView() {
        // Both field groups start hidden and only the group matching battleType is shown. Any
        // other value, including an unset battleType, leaves both hidden; only
        // updateUIAfterSelectingFromWebSearch later shows imageFieldsLayout.
        val fragmentNewBattle: LinearLayout = findViewById<View>(R.id.statement_fields_layout) as LinearLayout
        imageFieldsLayout = findViewById(R.id.image_fields_layout)
        fragmentNewBattle.visibility = View.GONE
        imageFieldsLayout?.visibility = View.GONE

        if (battleType.equals("statement"))
            fragmentNewBattle.visibility = View.VISIBLE
        else if (battleType.equals("image"))
            imageFieldsLayout?.visibility = View.VISIBLE

        // The rest of the activity dereferences every widget found here with !!, so this lookup
        // must finish before any listener or network callback runs.
        spPerm = findViewById<View>(R.id.spPerm) as Spinner
        spBattleTopic = findViewById<View>(R.id.spTopics) as Spinner

        txtTitle = findViewById<View>(R.id.battle_title) as EditText
        txtcounterFirst = findViewById<View>(R.id.txt_counter_first_statement) as TextView
        txtcounterSecond = findViewById<View>(R.id.txt_counter_second_statement) as TextView

        first_statement = findViewById<View>(R.id.first_statement) as EditText
        second_statement = findViewById<View>(R.id.second_statement) as EditText
        first_image = findViewById<View>(R.id.mImageFirstView) as ImageView
        second_image = findViewById<View>(R.id.mImageSecondView) as ImageView

        pBar = findViewById<View>(R.id.progressBar) as ProgressBar

        mImageFirstViewLayout = findViewById<View>(R.id.mImageFirstView_layout) as ConstraintLayout
        mImageSecondViewLayout = findViewById<View>(R.id.mImageSecondView_layout) as ConstraintLayout
        // AppController.instance must already exist, because the !! throws otherwise.
        AppController.instance!!.setTypeface(txtTitle)
        AppController.instance!!.setTypeface(txtcounterFirst)
        AppController.instance!!.setTypeface(txtcounterSecond)
        AppController.instance!!.setTypeface(first_statement)
        AppController.instance!!.setTypeface(second_statement)
    }

    // ************************************* Actionbar methods *************************************//

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // ************************************* key press methods *************************************//

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Depends on onCreateOptionsMenu having stored action_save_battle. Each time the menu is
        // prepared, isEnable is reapplied to the save item, which is how checkValidation's
        // invalidateOptionsMenu call reaches it.
        action_save_battle!!.isEnabled = isEnable
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_battle_menu, menu)
        // The save item is kept so checkValidation can toggle it directly and onPrepareOptionsMenu
        // can restore isEnable.
        action_save_battle = menu.findItem(R.id.action_save_battle)
        action_save_battle!!.isEnabled = isEnable
        return true
    }

    /**
     * Only home and the save item are handled. true is returned for every item, so no selection
     * reaches the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onDiscardChanges()

            R.id.action_save_battle -> {
                // battleData holds the user id, the Helper.encodeText form of the title, and the
                // topic and permission labels as shown in the spinners. The statements are written
                // into the firstStatement and secondStatement fields instead of the map.
                val battleData = HashMap<String, String>()
                battleData["uid"] = userid.toString()
                battleData["battleTitle"] = Helper.encodeText(txtTitle!!.text.toString())
                battleData["topic"] = spBattleTopic!!.selectedItem.toString()
                first_statement = findViewById<View>(R.id.first_statement) as EditText
                second_statement = findViewById<View>(R.id.second_statement) as EditText
                firstStatement = first_statement!!.text.toString()
                secondStatement = second_statement!!.text.toString()

                battleData["permission"] = spPerm!!.selectedItem.toString()

                // Validation is rerun with isOnSubmit false, so a failing title, or a failing
                // statement on a statement battle, stops the save and leaves the screen open.
                if (checkValidation(false)) {
                    saveBattle(battleData)
                    // An open web image search screen is finished as well, so it does not stay on
                    // the back stack.
                    if (SearchImageWebActivity.activity != null)
                        SearchImageWebActivity.activity!!.finish()

                    // saveBattle only enqueues the request. The activity then finishes and opens
                    // MainActivity with the update message at once, without waiting for the
                    // server's reply.
                    finish()
                    Helper.hideKeyboard(this)
                    val startDiscoveryIntent = Intent(this, MainActivity::class.java)
                    startDiscoveryIntent.putExtra("updateBattle", applicationContext.resources.getString(R.string.battle_updated))
                    startActivity(startDiscoveryIntent)
                }
            }
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onDiscardChanges()
        return true
    }

    override fun onRestart() {
        super.onRestart()
        if (pDialog != null && pDialog!!.isShowing)
            pDialog!!.dismiss()
    }

    override fun onBackPressed() {
        onDiscardChanges()
    }

    /**
     * Shared by the home button, the up arrow and back. With recorded edits it asks first: the
     * positive "keep" button only closes the dialog and the negative "discard" button finishes the
     * activity. With no edits it finishes at once.
     */
    private fun onDiscardChanges() {
        Helper.hideKeyboard(this)
        if (isValueChanged) {
            MaterialDialog.Builder(this)
                    .title(applicationContext.resources.getString(R.string.lbl_discard_changes))
                    .content(applicationContext.resources.getString(R.string.lbl_discard_desc))
                    .positiveText(applicationContext.resources.getString(R.string.lbl_keep))
                    .negativeText(applicationContext.resources.getString(R.string.lbl_discard))
                    .onPositive { _, _ ->
                        // Keep editing; the dialog closes itself
                    }
                    .onNegative({ dialog, which -> finish() })
                    .show()
        } else
            finish()
    }

    // ***************************************** Form ***************************************** //

    fun checkValidation(isOnSubmit: Boolean?): Boolean {
        // Returns whether the form may be saved and syncs the save item. A field passes when
        // InputValidation.emptyText returns true for it. The title is always checked and both
        // statements only for statement battles, so an image battle needs only the title. Example:
        // battleType "statement", the title passes and the second statement fails, so the result
        // is false and save is disabled. With isOnSubmit true every check is skipped and the
        // result is true.
        var isValidate: Boolean
        // isOnSubmit is nullable, but !! requires a value, so passing null throws.
        if (!isOnSubmit!!) {
            isValidate = txtTitle?.let { InputValidation.emptyText(it) }!!
            if (battleType == "statement") {
                if (!InputValidation.emptyText(first_statement!!))
                    isValidate = false
                if (!second_statement?.let { InputValidation.emptyText(it) }!!)
                    isValidate = false
            }
            // onPrepareOptionsMenu copies isEnable onto the save item whenever the menu is
            // prepared again, and the direct assignment below updates the item that is already
            // shown.
            invalidateOptionsMenu()
            isEnable = isValidate
        } else
            isValidate = true

        // action_save_battle is null until the menu is created, so calls that come earlier from
        // text watchers only record isEnable.
        if (isValidate)
            action_save_battle?.isEnabled = true
        else
            action_save_battle?.isEnabled = false
        return isValidate
    }

    // ***************************************** Activity For Result ***************************************** //

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled. On success the cropped image is decoded and stored for
        // the slot named by REQUEST_IMAGE_CASE.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result?.getUri()
                var bitmap: Bitmap? = null

                // When reading the result needs storage permission, the permission is requested
                // with code 201 and this crop result is dropped, so the slot keeps its old image.
                if (CropImage.isReadExternalStoragePermissionsRequired(context!!, resultUri!!)) {
                    requestPermissions(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                } else {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // REQUEST_IMAGE_CASE is set to "FIRST_IMAGE" or "SECOND_IMAGE" by the click
                    // listeners; any other value updates neither slot.
                    if (REQUEST_IMAGE_CASE == "FIRST_IMAGE") {
                        first_image!!.setImageURI(resultUri)
                        firstImageName = ImageUtil.getFileName(resultUri, context!!)
                        // If decoding failed, the bitmap is still null. The view and the file name
                        // still switch to the new image, but the encoded string keeps its previous
                        // value.
                        if (bitmap != null)
                            firstImageBitmap = ImageUtil.getStringImage(bitmap)
                        isValueChanged = true

                    }
                    if (REQUEST_IMAGE_CASE == "SECOND_IMAGE") {
                        second_image!!.setImageURI(resultUri)
                        secondImageName = ImageUtil.getFileName(resultUri, context!!)
                        if (bitmap != null)
                            secondImageBitmap = ImageUtil.getStringImage(bitmap)
                        isValueChanged = true
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result?.getError()
                // A crop error is shown as a toast with the error text appended. A cancelled crop
                // matches neither branch and changes nothing.
                Helper.showToast(context, "Cropping failed: " + error, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Posts battleData to AppConfig.URL_BATTLES through BattleSaveRequest, which also receives
     * this activity. The response listener only reports a server-side failure, and a JSON parse
     * failure is only printed. Its toast uses applicationContext because the only caller finishes
     * the activity right after enqueueing.
     */
    private fun saveBattle(battleData: Map<String, String>) {
        val saveBattleReq = BattleSaveRequest(this, battleData, Request.Method.POST, AppConfig.URL_BATTLES,
                Response.Listener { response ->

                    try {
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")

                        // Check for error node in json
                        if (error) {
                            Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_battle_create), Toast.LENGTH_LONG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                SaveBattleErrorListener)
        // The retry policy passes an initial timeout of 0 ms, one retry and a backoff multiplier
        // of 1.0, and caching is switched off for this request.
        saveBattleReq.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        saveBattleReq.setShouldCache(false)
        AppController.instance!!.addToRequestQueue(saveBattleReq, "req_edit_profile")
    }

    /**
     * Fetches one battle by id and, on success, turns it into a Battle and fills the form. The
     * progress bar stays visible until either listener runs. After the success branch or the
     * server-error toast, the topics request, the edit listeners and the web-search override run
     * in that order. A JSONException thrown before them skips all three.
     */
    private fun readSingleBattle(context: Context?, battleId: Int) {
        pBar!!.visibility = View.VISIBLE
        val singleBattleReq = SingleBattleReadRequest(this, battleId, context, Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener { response ->
            pBar!!.visibility = View.GONE
            try {
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")

                // Check for error node in json
                if (!error) {
                    val singleBattleObj = jObj.getJSONObject("single_battle")
                    // Avatar paths are built as URL_PATH_USER +
                    // userId_userUniqueId/userId_avatarLink. For userId 7, userUniqueId "ab" and
                    // avatarLink "p.jpg", this gives URL_PATH_USER + "7_ab/7_p.jpg".
                    val avatarLink = AppConfig.URL_PATH_USER + singleBattleObj.getInt("userId") + "_" + singleBattleObj.getString("userUniqueId") + "/" + singleBattleObj.getInt("userId") + "_" + singleBattleObj.getString("avatarLink")


                    // Each side's share comes from Helper.getPercentageValues applied to that
                    // side's vote count and the total votes_count.
                    val votesPerOne = Helper.getPercentageValues(singleBattleObj.getString("vote_sideone_count"), singleBattleObj.getString("votes_count"))
                    val votesPerTwo = Helper.getPercentageValues(singleBattleObj.getString("vote_sidetwo_count"), singleBattleObj.getString("votes_count"))
                    var favoriteTest = false
                    // Only a favorite value of 1 maps to true; every other value maps to false.
                    if (singleBattleObj.getInt("favorite") == 1)
                        favoriteTest = true
                    var countryName = ""

                    // The device language decides the topic label only when the stored setting is
                    // "dv" or "lanDevice"; otherwise a stored "fr" or "ar" wins. Example:
                    // languageD "fr" with language "ar" skips the first two branches and reads
                    // name_ar, while languageD "fr" with language "dv" reads name_fr.
                    val topicNameTest =  if (languageD == "fr" && (language == "dv" || language == "lanDevice"))
                        singleBattleObj.getString("name_fr")
                    else if (languageD == "ar" && (language == "dv" || language == "lanDevice"))
                        singleBattleObj.getString("name_ar")
                    else if  (language == "fr")
                        singleBattleObj.getString("name_fr")
                    else if (language == "ar")
                        singleBattleObj.getString("name_ar")
                    else
                        singleBattleObj.getString("topicName")


                    // An empty translated name falls back to the default topicName. The country
                    // name below uses the same choice and the same fallback.
                    val topicName = if (topicNameTest == "")
                        singleBattleObj.getString("topicName")
                    else
                        topicNameTest


                    if (languageD == "fr" && (language == "dv" || language == "lanDevice"))
                        countryName = singleBattleObj.getString("country_fr")
                    else if (languageD == "ar" && (language == "dv" || language == "lanDevice"))
                        countryName = singleBattleObj.getString("country_ar")
                    else if (language == "fr")
                        countryName = singleBattleObj.getString("country_fr")
                    else if (language == "ar")
                        countryName = singleBattleObj.getString("country_ar")
                    else
                        countryName = singleBattleObj.getString("country")

                    if (countryName == "")
                        countryName = singleBattleObj.getString("country")

                    // The Battle takes userUniqueId from the companion field set from the intent,
                    // not from the JSON's userUniqueId, and several arguments are passed as fixed
                    // literals.
                    battle = Battle(singleBattleObj.getInt("battleId"), singleBattleObj.getString("battleUid"), singleBattleObj.getInt("userId"),
                            userUniqueId!!, singleBattleObj.getString("first_name") + " " + singleBattleObj.getString("last_name"), avatarLink,
                            singleBattleObj.getString("title"), countryName, singleBattleObj.getString("creation_date"),
                            singleBattleObj.getString("date_after_extend"), singleBattleObj.getString("end_date"),
                            singleBattleObj.getString("first_statement"),
                            singleBattleObj.getString("second_statement"),
                            singleBattleObj.getString("first_image"),
                            singleBattleObj.getString("second_image"),
                            singleBattleObj.getInt("votes_count"), singleBattleObj.getInt("replies_count"),
                            favoriteTest, singleBattleObj.getInt("status"), topicName
                            , singleBattleObj.getString("topicImg"), singleBattleObj.getString("topicId"), "0",
                            1, votesPerOne, votesPerTwo, singleBattleObj.getString("vote_sideone_count"),
                            singleBattleObj.getString("vote_sidetwo_count"), singleBattleObj.getString("battles_permission_id"),
                            singleBattleObj.getString("perm_name"), singleBattleObj.getString("type"), "",
                            singleBattleObj.getString("lifeTime"))

                    // The permissions request starts only after battle is set, because
                    // populateSpinner, which fills the permission spinner, dereferences battle.
                    getAllPermissions().execute()

                    txtTitle!!.setText(battle!!.name)
                    // These labels become the baselines that the spinner listeners in
                    // editBattleScreen compare against.
                    initialtopic = battle!!.topicName
                    initialperm = battle!!.permName

                    // Only "statement" and "image" change the form; any other type leaves the
                    // fields as setupView left them.
                    when (battle!!.type) {
                        "statement" -> {
                            first_statement!!.visibility = View.VISIBLE
                            second_statement!!.visibility = View.VISIBLE
                            first_statement!!.setText(battle!!.firstStatement)
                            second_statement!!.setText(battle!!.secondStatement)
                            first_image!!.visibility = View.GONE
                            second_image!!.visibility = View.GONE
                        }
                        "image" -> {
                            // In image mode each view's background resource is cleared and both
                            // image views are stretched to fill their layouts before the stored
                            // images are shown.
                            first_image!!.setBackgroundResource(0)
                            second_image!!.setBackgroundResource(0)
                            first_image!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                            second_image!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                            first_image!!.setImageURI(Uri.parse(battle!!.firstImage))
                            this@NewBattleEditActivity.firstImageUri = Uri.parse(battle!!.firstImage)
                            // The current and old file names start out equal. A later crop changes
                            // only the current name, so the old one still records what the battle
                            // had when it loaded.
                            firstImageName = ImageUtil.getFileName(Uri.parse(battle!!.firstImage), context!!)
                            oldFirstImageName = ImageUtil.getFileName(Uri.parse(battle!!.firstImage), context!!)
                            secondImageName = ImageUtil.getFileName(Uri.parse(battle!!.secondImage), context!!)
                            oldSecondImageName = ImageUtil.getFileName(Uri.parse(battle!!.secondImage), context!!)
                            first_image!!.visibility = View.VISIBLE
                            second_image!!.setImageURI(Uri.parse(battle!!.secondImage))
                            this@NewBattleEditActivity.secondImageUri = Uri.parse(battle!!.secondImage)
                            second_image!!.visibility = View.VISIBLE
                        }
                    }
                } else {
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_loading), Toast.LENGTH_LONG)
                }
                // allTopics and editBattleScreen are property getters: reading them sends the
                // topics request and attaches the edit listeners.
                allTopics
                editBattleScreen
                // Runs last so that values carried back from the web image search overwrite what
                // the server returned.
                updateUIAfterSelectingFromWebSearch()

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        },
                Response.ErrorListener {
                    // On a network error only the progress bar is hidden. No topics are requested
                    // and no edit listeners are attached.
                    pBar!!.visibility = View.GONE
                })

        singleBattleReq.setShouldCache(false)
        // Adding request to request queue
        AppController.instance!!.addToRequestQueue(singleBattleReq, "req_load_single_battle")
    }

    /**
     * Acts only when the intent carries image_web_first_image_name. It then shows the image
     * layout, hides the statement fields, restores the ids from the string extras, and copies the
     * carried title, names, bitmaps and uris into both the web fields and the current image
     * fields.
     */
    private fun updateUIAfterSelectingFromWebSearch() {
        if (extras!!.getString("image_web_first_image_name") != null) {
            imageFieldsLayout?.visibility = View.VISIBLE
            // These ids arrive as strings and are parsed with toInt, so a missing value fails the
            // !! and a non-numeric one throws a NumberFormatException.
            userid = extras!!.getString("UserIdB")!!.toInt()
            battleuid = extras!!.getString("BattleUIdB")
            battleid = extras!!.getString("BattleidB")!!.toInt()
            userUniqueId = extras!!.getString("UserUniqueIdB")

            first_statement!!.visibility = View.GONE
            second_statement!!.visibility = View.GONE
            txtcounterFirst!!.visibility = View.GONE
            txtcounterSecond!!.visibility = View.GONE
            first_image!!.visibility = View.VISIBLE
            second_image!!.visibility = View.VISIBLE
            // Each setText fires both title watchers, which rerun validation and compare the text
            // against battle.name.
            txtTitle!!.setText("")
            txtTitle!!.setText(extras!!.getString("TITLE_BATTLE_EDIT"))

            // get the first image values
            firstImageWebBitmap = extras!!.getString("image_web_first_image_bitmap")
            firstImageWebUri = Uri.parse(extras!!.getString("image_web_first_image_uri"))
            firstImagewebName = extras!!.getString("image_web_first_image_name")
            oldFirstImageWebName = extras!!.getString("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT")

            // The web values become the current image state, so the rest of the activity treats
            // the chosen images the same way as cropped ones.
            firstImageName = firstImagewebName
            oldFirstImageName = oldFirstImageWebName

            firstImageBitmap = firstImageWebBitmap
            firstImageUri = firstImageWebUri
            first_image!!.setImageURI(Uri.parse(firstImageWebUri.toString()))

            // get the second image values
            secondImageWebName = extras!!.getString("SECOND_IMAGE_NAME_BATTLE_EDIT")
            secondImageWebBitmap = extras!!.getString("SECOND_IMAGE_BITMAP_BATTLE_EDIT")
            secondImageWebUri = Uri.parse(extras!!.getString("SECOND_IMAGE_URI_BATTLE_EDIT"))
            oldSecondImageWebName = extras!!.getString("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT")

            secondImageName = secondImageWebName
            oldSecondImageName = oldSecondImageWebName
            secondImageBitmap = secondImageWebBitmap
            secondImageUri = secondImageWebUri
            second_image!!.setImageURI(secondImageWebUri)

            first_image!!.setBackgroundResource(0)
            second_image!!.setBackgroundResource(0)
            first_image!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            second_image!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

            extras!!.getString("CHECKED_ONE")
            //topic
            val adapter = ArrayAdapter.createFromResource(this,
                    R.array.topic_arary, R.layout.spinner_item)
            // The topic spinner is filled from the R.array.topic_arary resource first so that the
            // carried TOPIC_BATTLE_EDIT position can be applied at once. The allTopics response
            // applies the same position again after refilling the spinner from the server.
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            spBattleTopic!!.adapter = adapter
            val defTopic = extras!!.getString("TOPIC_BATTLE_EDIT")!!.toInt()
            spBattleTopic!!.setSelection(defTopic)
            // TOPIC_BATTLE_EDIT and PERM_BATTLE_EDIT are spinner positions, not labels.
            // populateSpinner reapplies PERM_BATTLE_EDIT after the permission list loads.
            spPerm!!.setSelection(extras!!.getString("PERM_BATTLE_EDIT")!!.toInt())
        }
    }

    /**
     * A Unit property whose getter does the work. Each read adds another watcher to the title and
     * to both statements, and replaces both spinner listeners and both image click listeners.
     * Unlike the listeners from setupViewEditBattle, the spinner listeners here mark a change only
     * when the selected label differs from initialtopic or initialperm.
     */
    val editBattleScreen: Unit
        get() {

            txtTitle!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    val tv = findViewById<View>(R.id.txt_counter_battle) as TextView
                    txtTitle = findViewById(R.id.battle_title)
                    Helper.updateTextLength(tv, txtTitle!!, MAXLENGTH)
                    compareValueWithInitial(battle?.name, txtTitle!!.text.toString())
                    checkValidation(false)
                }
            })
            //********************** topic select ********
            spBattleTopic!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {

                    checkValidation(false)
                    // Example: with initialtopic "Sport", selecting "Sport" leaves isValueChanged
                    // untouched and selecting "Music" sets it to true. Nothing sets it back to
                    // false.
                    compareValueWithInitial(initialtopic, spBattleTopic!!.selectedItem.toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            //********************** perm select ********
            spPerm!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {

                    checkValidation(false)
                    compareValueWithInitial(initialperm, spPerm!!.selectedItem.toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            first_statement!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    val tv = findViewById<View>(R.id.txt_counter_first_statement) as TextView
                    first_statement = findViewById(R.id.first_statement)
                    // Statements are measured against MAXLENGTH2, the string "200", while the
                    // title uses MAXLENGTH, "100".
                    Helper.updateTextLength(tv, first_statement!!, MAXLENGTH2)
                    compareValueWithInitial(battle?.firstStatement, first_statement!!.text.toString())
                    checkValidation(false)
                }

            })
            second_statement!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    val tv = findViewById<View>(R.id.txt_counter_second_statement) as TextView
                    second_statement = findViewById(R.id.second_statement)
                    Helper.updateTextLength(tv, second_statement!!, MAXLENGTH2)
                    compareValueWithInitial(battle?.secondStatement, second_statement!!.text.toString())
                    checkValidation(false)
                }

            })

            // Each image layout records its slot before opening the crop screen, and
            // onActivityResult reads REQUEST_IMAGE_CASE to route the result.
            mImageFirstViewLayout!!.setOnClickListener {
                REQUEST_IMAGE_CASE = "FIRST_IMAGE"
                CropImage.activity().start(this)
            }
            mImageSecondViewLayout!!.setOnClickListener {
                REQUEST_IMAGE_CASE = "SECOND_IMAGE"
                CropImage.activity().start(this)
            }
        }


    // ***************************************** Adapter ***************************************** //

    fun initAdapter() {
        //********************** perm select ********
        val adapter = ArrayAdapter.createFromResource(this,
                R.array.perm_array, R.layout.spinner_item)
        // Gives the permission spinner the static R.array.perm_array labels and builds a lifetime
        // adapter that is only stored in adapterlifetimeType here.
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spPerm!!.adapter = adapter


        adapterlifetimeType = ArrayAdapter.createFromResource(this, R.array.lifetime_arary, R.layout.spinner_item)
        adapterlifetimeType!!.setDropDownViewResource(R.layout.spinner_dropdown_item)
    }

    // ***************************************** Utils ***************************************** //

    fun compareValueWithInitial(initialValue: String?, newValue: String) {
        // Any difference counts as a change, including null against text before battle has loaded.
        // isValueChanged is never cleared, so reverting an edit still counts as changed.
        if (initialValue != newValue)
            isValueChanged = true
    }

    /**
     * The background step only enqueues a Volley request to AppConfig.URL_COUNTRY with the tag
     * req_read_country. The request and both listeners receive the task itself, and the activity
     * getter gives them the outer NewBattleEditActivity.
     */
    inner class getAllPermissions : AsyncTask<Void, Void, Void>() {
        val activity: NewBattleEditActivity get() = this@NewBattleEditActivity

        override fun doInBackground(vararg voids: Void): Void? {
            val countryReq = PermissionReadRequest(this, Request.Method.POST, AppConfig.URL_COUNTRY,
                    PermissionsResponseListener(this), PermissionsErrorListener(this))

            countryReq.setShouldCache(false)
            // Adding request to request queue
            AppController.instance!!.addToRequestQueue(countryReq, "req_read_country")

            return null
        }

    }



    /**
     * Fills the permission spinner from the shared permList and selects the entry whose name
     * equals battle.permName. Example: names Public, Friends and Private with permName "Friends"
     * select position 1. If no name matches, position 0 stays. After a web-search return the
     * PERM_BATTLE_EDIT position overrides the match. battle must already be set.
     */
    internal fun populateSpinner() {

        var selectPosition = 0
        val labels = ArrayList<String>()
        for (i in permList!!.indices) {
            labels.add(permList!![i].name)
            if (permList!![i].name == battle!!.permName)
                selectPosition = i
        }

        spPerm = findViewById<View>(R.id.spPerm) as Spinner
        Helper.populateSpinnerData(labels, spPerm!!, baseContext)
        spPerm!!.setSelection(selectPosition)
        if (extras!!.getString("image_web_first_image_name") != null)
            spPerm!!.setSelection(extras!!.getString("PERM_BATTLE_EDIT")!!.toInt())
    }

    /**
     * Reading this property sends a POST with post_type read_create_battle_topics to
     * AppConfig.URL_TOPICS. On success each returned topic is appended to topicsList, which is not
     * cleared here, so a second read would list every topic twice. A network error shows a
     * snackbar with a retry label and a null action.
     */
    val allTopics: Unit
        get() {
            val topicsReq = object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
                    Response.Listener { response ->
                        try {
                            val jObj = JSONObject(response)
                            val error = jObj.getBoolean("error")

                            // Check for error node in json
                            if (!error) {

                                val TopicsArray = jObj.getJSONArray("topics")
                                val TopicsArrayLength = TopicsArray.length()
                                for (i in 0 until TopicsArrayLength) {
                                    val TopicsObj = TopicsArray.get(i) as JSONObject

                                    var topicName = TopicsObj.getString("name")

                                    // Only the stored setting picks the label here: "fr" and "ar"
                                    // select the translated name, while "dv" or "lanDevice" keep
                                    // the default name, because unlike readSingleBattle this code
                                    // does not consult languageD.
                                    when (language) {
                                        "fr" -> topicName = TopicsObj.getString("name_fr")
                                        "ar" -> topicName = TopicsObj.getString("name_ar")
                                    }
                                    if (topicName == "")
                                        topicName = TopicsObj.getString("name")

                                    // Only the id and the label come from the server; the other
                                    // Topic arguments are fixed.
                                    val topic = Topic(TopicsObj.getInt("id"), topicName,
                                            0, "", 1)
                                    topicsList!!.add(topic)

                                }

                                val topicLabels = ArrayList<String>()
                                for (i in topicsList!!.indices) {
                                    topicLabels.add(topicsList!![i].name)
                                }
                                val labelsArray = topicLabels.toTypedArray()

                                Helper.populateSpinnerData(topicLabels, spBattleTopic!!, baseContext)
                                // The spinner is filled, and then the entry matching the battle's
                                // topic name is selected when battle is set.
                                if (battle != null)
                                    Helper.populateSpinnerStaticData(labelsArray.toMutableList(), spBattleTopic!!, battle!!.topicName!!)
                                // After a return from the web search, the carried spinner position
                                // overrides the match by name.
                                if (extras!!.getString("image_web_first_image_name") != null)
                                    spBattleTopic!!.setSelection(extras!!.getString("TOPIC_BATTLE_EDIT")!!.toInt())


                            } else {
                                jObj.getString("error_msg")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }, Response.ErrorListener { error ->
                val errorMsg = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(this@NewBattleEditActivity, errorMsg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), null)
            }) {
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["post_type"] = "read_create_battle_topics"
                    return params
                }
            }
            // Adding request to request queue
            AppController.instance!!.addToRequestQueue(topicsReq, "req_read_topics")
        }

    /**
     * These fields belong to the class rather than an instance, so every instance shares them and
     * they outlive the activity. Ids set by one launch stay until a later launch overwrites them,
     * and onCreate resets permList to an empty list.
     */
    companion object {
        private val TAG = "BattleEdit"

        var userid: Int = 0
        var battleid: Int = 0
        var battleuid: String? = ""
        var userUniqueId: String? = " "
        var topicid: String? = null
        var image: Boolean = false
        var permList: ArrayList<Permission>? = null

        /**
         * The length limits are kept as strings and passed that way to Helper.updateTextLength.
         */
        private val MAXLENGTH = "100"
        private val MAXLENGTH2 = "200"
    }
}
