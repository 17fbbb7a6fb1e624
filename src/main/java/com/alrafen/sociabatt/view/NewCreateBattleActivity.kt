/*
 * Runs the screen for composing a new battle, which is either two statements or two images plus a
 * title, topic, lifetime and permission, and hands the result to PreviewBattleActivity as a
 * serializable HashMap. onCreate binds the layout. createBattleTextView then fills the fields from
 * intent extras and from draft values kept through Helper's shared-preference calls, and wires
 * watchers that re-save those drafts on every edit. Image slots are filled from a crop result
 * (onActivityResult), from a downloaded URL, or from bitmap-string extras. Each source sets the
 * same name, URI and bitmap-string fields, and calls checkValidation(false) to toggle the publish
 * button. Leaving goes through onDiscardChanges, which can clear every draft and reopen
 * MainActivity.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.canhub.cropper.CropImage
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.compressor.Compressor
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.InputValidation
import com.alrafen.sociabatt.utilities.SessionManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import java.util.HashMap
import java.util.concurrent.ExecutionException

/**
 * One instance at a time is published through the companion's createActivity, and the form state
 * lives in the fields below until publish or discard.
 */
class NewCreateBattleActivity : AppCompatActivity() {

    /**
     * onActivityResult applies a crop result to a slot only when this equals "FIRST_IMAGE" or
     * "SECOND_IMAGE"; with any other value the result is dropped.
     */
    var REQUEST_IMAGE_CASE = ""
    /**
     * Read from the "battle_type" extra and compared exactly against "statement" and "image". A
     * missing extra becomes the string "null" through toString, which shows neither field group
     * and skips every type-specific check.
     */
    var battleType = ""
    /**
     * Never changed inside this class, so the map carries userChoice as "1".
     */
    var userChoice = 1
    /**
     * An empty name means the slot has no image; checkValidation and checkValueChanged test only
     * these name lengths, not the URIs or bitmap strings.
     */
    var firstImageName = ""
    var secondImageName = ""
    /**
     * These hold the output of ImageUtil.getStringImage for each slot, not Bitmap objects; the
     * publish click passes them on through the MY_PREFS_NAME preferences file.
     */
    var firstImageBitmap = ""
    var secondImageBitmap = ""
    /**
     * Set by the topic spinner's touch listener and cleared by its onItemSelected, so only a
     * selection that follows a touch is saved as the draft topic.
     */
    private var spinnerTouched = false
    /**
     * Both mirror the last result of checkValidation and are only otherwise changed through their
     * setters below.
     */
    private var isEnable = false
    private var isValidated = false
    private var container: ViewGroup? = null
    private var firstImageUri: Uri? = null
    private var secondImageUri: Uri? = null
    private var mImageFirstView: ImageView? = null
    private var mImageSecondView: ImageView? = null
    private var mImageFirstViewLayout: ConstraintLayout? = null
    private var mImageSecondViewLayout: ConstraintLayout? = null
    private var spTopics: Spinner? = null
    private var spLifeTime: Spinner? = null
    private var spPerm: Spinner? = null
    private var txtTitle: EditText? = null
    private var txtFirstStatement: EditText? = null
    private var txtSecondStatement: EditText? = null
    private var btnPublish: Button? = null
    private var session: SessionManager? = null

    /**
     * The order matters: findViewById calls need setContentView first, and setToolTip must run
     * after createBattleTextView because it anchors tooltips to the spinners that method assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helper.hideKeyboard(this@NewCreateBattleActivity)
        setContentView(R.layout.activity_new_create_battle)
        setupActionBar()
        // Exposes this instance to other code through the companion; onDestroy clears it.
        createActivity = this
        session = SessionManager(applicationContext)

        val statementFieldsLayout = findViewById(R.id.statement_fields_layout) as LinearLayout?
        val imageFieldsLayout = findViewById(R.id.image_fields_layout) as LinearLayout?
        btnPublish = findViewById(R.id.btn_publish_battle) as Button?
        val appController = AppController.instance
        if (appController != null) {
            appController!!.setTypeface(btnPublish)
        }

        // Both groups start hidden and the when below reveals at most one, so an unknown battle
        // type leaves only the title and spinners visible.
        statementFieldsLayout!!.visibility = View.GONE
        imageFieldsLayout!!.visibility = View.GONE

        val extras = intent.extras
        // With no extras, extras?.getString gives null and toString turns it into "null", so
        // battleType is never a Kotlin null.
        battleType = extras?.getString("battle_type").toString()

        when (battleType) {
            "statement" -> statementFieldsLayout!!.visibility = View.VISIBLE
            "image" -> imageFieldsLayout!!.visibility = View.VISIBLE
        }

        createBattleTextView(battleType)
        // Only installs the publish click handler; the field values are read when the button is
        // clicked, not now.
        getBattle()
        setToolTip()
    }

    override fun onDestroy() {
        // Clears the shared handle only if it still points here, so a newer instance that already
        // replaced it keeps its reference.
        if (createActivity === this) {
            createActivity = null
        }
        super.onDestroy()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar

        if (actionBar != null) {
            // The title comes from AppController.context; if that context or its resources is
            // null, the title is set to null.
            actionBar!!.title = AppController.context?.resources?.getString(R.string.create_battle_title)
        }
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onDiscardChanges()
        return true
    }

    /**
     * super is not called, so back never closes the screen directly; onDiscardChanges decides
     * whether to confirm, clear drafts and move on.
     */
    override fun onBackPressed() {
        onDiscardChanges()
    }

    /**
     * When checkValueChanged reports input, a dialog offers Keep, which only dismisses, or
     * Discard. Without input, or after Discard, every draft is cleared, MainActivity is started
     * and this screen finishes.
     */
    private fun onDiscardChanges() {
        Helper.hideKeyboard(this@NewCreateBattleActivity)
        if (checkValueChanged()) {
            MaterialDialog.Builder(this)
                    .title(applicationContext.resources.getString(R.string.lbl_discard_changes))
                    .content(applicationContext.resources.getString(R.string.lbl_discard_desc))
                    .positiveText(applicationContext.resources.getString(R.string.lbl_keep))
                    .negativeText(applicationContext.resources.getString(R.string.lbl_discard))
                    .onPositive { dialog, _ -> dialog.dismiss() }
                    .onNegative { dialog, which ->
                        clearPreferences()
                        // MainActivity is started explicitly instead of returning to the previous
                        // screen, and finish() removes this one.
                        startActivity(Intent(this@NewCreateBattleActivity, MainActivity::class.java))
                        finish()
                    }.show()
        }else{
            clearPreferences()
            startActivity(Intent(this@NewCreateBattleActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Installs the publish handler. On click it builds the battle map from the current fields and
     * session, writes the image bitmap strings to MY_PREFS_NAME, and opens PreviewBattleActivity.
     */
    private fun getBattle() {
        btnPublish!!.setOnClickListener {
            val battleList = HashMap<String, Any?>()
            val battleTitle = txtTitle!!.text.toString()
            val battleTopic = spTopics!!.selectedItem.toString()
            val permission = spPerm!!.selectedItem.toString()
            // The lifetime is sent as the value Helper.getLifeTimeValue maps from the spinner
            // position, not as the label text.
            val lifeTimeValue = Helper.getLifeTimeValue(spLifeTime!!.selectedItemPosition)

            if (battleType == "statement") {
                battleList["firstStatement"] = txtFirstStatement?.text.toString()
                battleList["secondStatement"] = txtSecondStatement?.text.toString()
            } else if (battleType == "image") {

                // The file is cleared on every click before being refilled, so a slot that was
                // filled on an earlier click but is empty now leaves no stale name or bitmap
                // behind.
                val editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE)

                editor.edit().clear().apply()

                // The URIs go into the map as strings. The bitmap strings are not put in the map
                // and travel only through the MY_PREFS_NAME file written below.
                if (firstImageUri != null) {
                    battleList["firstImageUri"] = firstImageUri?.toString()
                }

                if (secondImageUri != null) {
                    battleList["secondImageUri"] = secondImageUri?.toString()
                }

                // A slot's name and bitmap are written as a pair and only when its name is
                // non-empty; each put is applied through a separate edit().
                if (firstImageName != "") {
                    editor.edit().putString("firstImageName", firstImageName).apply()
                    editor.edit().putString("firstImageBitmap", firstImageBitmap).apply()
                }

                if (secondImageName != "") {
                    editor.edit().putString("secondImageName", secondImageName).apply()
                    editor.edit().putString("secondImageBitmap", secondImageBitmap).apply()
                }
            }
            // The user fields come from SessionManager at click time, so they reflect the session
            // as it is when publishing.
            battleList.put("userUniqueId", session!!.getUserUid().toString())
            battleList.put("uid", session!!.getUserId().toString())
            battleList.put("battleTitle", battleTitle)
            battleList.put("topic", battleTopic)
            battleList.put("username", session!!.getFullName())
            battleList.put("userlocation", session!!.getCounty())
            battleList.put("avatarLink", session!!.getUserImg())
            battleList.put("permission", permission)
            battleList.put("lifeTime", lifeTimeValue.toString())
            battleList.put("userChoice", userChoice.toString())
            battleList.put("battle_type", battleType)
            battleList.put("post_type", "new_create_battle")

            val mBundle = Bundle()
            // HashMap implements Serializable, which is what lets the whole map ride in the Bundle
            // under "BattleList".
            mBundle.putSerializable("BattleList", battleList as Serializable)
            val intent = Intent(this@NewCreateBattleActivity, PreviewBattleActivity::class.java)
            intent.putExtras(mBundle)

            // Passing true skips every check in checkValidation and returns true, so the preview
            // always opens. Whether the button could be clicked at all is decided by the earlier
            // checkValidation(false) calls.
            if (checkValidation(true)) {
                startActivity(intent)
            }
        }
    }

    /**
     * Binds the title, the type-specific fields and all three spinners. It restores each value
     * from extras and from saved drafts, then attaches the listeners that keep drafts and
     * validation current. Watchers are attached after the restore, so the restoring setText calls
     * do not re-save drafts.
     */
    private fun createBattleTextView(battleType: String) {

        txtTitle = findViewById(R.id.battle_title) as EditText?
        val appController = AppController.instance
        if (appController != null) {
            appController!!.setTypeface(txtTitle)
        }
        // The title from the extra is applied first and its counter updated against
        // AppConfig.MAXLENGTH.
        if (sendBattleTitle() != null) {
            txtTitle?.setText(sendBattleTitle())
            val counterLabel = findViewById(R.id.txt_counter_battle) as TextView
            Helper.updateTextLength(counterLabel,txtTitle!!,AppConfig.MAXLENGTH)
        }


        // A non-empty saved draft then overrides the extra. For example, an extra of "A" and a
        // draft of "B" leaves "B" in the field.
        val battleTitleValue = Helper.loadSharedPreference(KEY_TITLE_CREATE_BATTLE, KEYSHARED_TITLE_CREATE_BATTLE, "")
        if (battleTitleValue != null && battleTitleValue != "") {
            txtTitle!!.setText(battleTitleValue)
        }

        txtTitle?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every title edit refreshes the length counter, revalidates the form and stores the
            // text as the title draft.
            override fun afterTextChanged(s: Editable?) {
                val counterLabel = findViewById(R.id.txt_counter_battle) as TextView
                Helper.updateTextLength(counterLabel,txtTitle!!,AppConfig.MAXLENGTH)
                checkValidation(false)
                Helper.saveSharedPreference(KEY_TITLE_CREATE_BATTLE, s.toString(), KEYSHARED_TITLE_CREATE_BATTLE)
            }
        })

        // ignoreCase = false makes this an exact match, so "Statement" would not enable these
        // fields.
        if (battleType.equals("statement", ignoreCase = false)) {
            txtFirstStatement = findViewById(R.id.first_statement) as EditText?
            txtSecondStatement = findViewById(R.id.second_statement) as EditText?
            val controller = AppController.instance
            if (controller != null) {
                controller!!.setTypeface(txtFirstStatement)
            }
            val controller1 = AppController.instance
            if (controller1 != null) {
                controller1!!.setTypeface(txtSecondStatement)
            }

            // For statements the order is the reverse of the title: the saved draft is applied
            // first and a statement extra then overrides it. For example, a draft of "B" and an
            // extra of "A" leaves "A".
            val firstStatementValue = Helper.loadSharedPreference(KEY_FIRST_STATEMENT, KEYSHARED_FIRST_STATEMENT, "")
            if (firstStatementValue != null && firstStatementValue != "") {
                txtFirstStatement!!.setText(firstStatementValue)
            }
            val secondStatementValue = Helper.loadSharedPreference(KEY_SECOND_STATEMENT, KEYSHARED_SECOND_STATEMENT, "")
            if (secondStatementValue != null && secondStatementValue != "") {
                txtSecondStatement!!.setText(secondStatementValue)
            }

            if (sendBattleFirstStatement() != null) {
                txtFirstStatement?.setText(sendBattleFirstStatement())
                val firstStatementCounter = findViewById(R.id.txt_counter_first_statement) as TextView
                Helper.updateTextLength(firstStatementCounter,txtFirstStatement!!,AppConfig.MAXSTATEMENTLENGTH)
                // This can run before the spinners are bound, which is why checkValidation treats
                // a null topic spinner as no topic chosen.
                checkValidation(false)
            }

            if (sendBattleSecondStatement() != null) {
                txtSecondStatement?.setText(sendBattleSecondStatement())
                val secondStatementCounter = findViewById(R.id.txt_counter_second_statement) as TextView
                Helper.updateTextLength(secondStatementCounter,txtSecondStatement!!,AppConfig.MAXSTATEMENTLENGTH)
                checkValidation(false)
            }


            txtFirstStatement?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Each statement edit refreshes its counter against AppConfig.MAXSTATEMENTLENGTH,
                // stores the draft and revalidates.
                override fun afterTextChanged(s: Editable?) {
                    val firstStatementCounter = findViewById(R.id.txt_counter_first_statement) as TextView
                    Helper.updateTextLength(firstStatementCounter,txtFirstStatement!!,AppConfig.MAXSTATEMENTLENGTH)
                    Helper.saveSharedPreference(KEY_FIRST_STATEMENT, s.toString(), KEYSHARED_FIRST_STATEMENT)
                    checkValidation(false)
                }
            })

            txtSecondStatement?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    val secondStatementCounter = findViewById(R.id.txt_counter_second_statement) as TextView
                    Helper.updateTextLength(secondStatementCounter,txtSecondStatement!!,AppConfig.MAXSTATEMENTLENGTH)
                    Helper.saveSharedPreference(KEY_SECOND_STATEMENT, s.toString(), KEYSHARED_SECOND_STATEMENT)
                    checkValidation(false)
                }
            })
        } else if (battleType.equals("image", ignoreCase = false)) {
            mImageFirstView = findViewById(R.id.mImageFirstView) as ImageView?
            mImageSecondView = findViewById(R.id.mImageSecondView) as ImageView?
            mImageFirstViewLayout = findViewById(R.id.mImageFirstView_layout) as ConstraintLayout?
            mImageSecondViewLayout = findViewById(R.id.mImageSecondView_layout) as ConstraintLayout?
            mImageFirstViewLayout!!.setOnClickListener(ImageFirstChooserListener(this@NewCreateBattleActivity, R.array.image_chooser_options))
            mImageSecondViewLayout!!.setOnClickListener(ImageSecondChooserListener(this@NewCreateBattleActivity, R.array.image_chooser_options))

            // The "battle_first_image" extra is a URL to download. The name is "photo" plus the
            // current time in milliseconds, and the download task appends ".jpg". At time 123 this
            // gives photo123.jpg.
            if (sendBattleFirstImage() != null) {
                val firstUrl = sendBattleFirstImage()!!
                // This local shadows the field of the same name; the field is only set when
                // DownLoadImageTask finishes.
                val firstImageName = "photo" + Date().time

                try {
                    val url = URL(firstUrl)
                    // The URL is checked in the background, and the download below starts only
                    // after the server has answered with 200; a bad URL or a failed check is only
                    // logged, and the slot stays empty.
                    object : Helper.CheckURLExist() {
                        override fun onPostExecute(responseCode: Int?) {
                            if (responseCode != null && responseCode == 200) {
                                DownLoadImageTask(mImageFirstView!!, firstImageName).execute(firstUrl)
                                checkValidation(true)
                            }
                        }
                    }.execute(url)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }

            // The second slot follows the same check-then-download path as the first. Its task
            // calls checkValidation(false) itself once the bitmap arrives.
            if (sendBattleSecondImage() != null) {
                val secondUrl = sendBattleSecondImage()!!
                val secondImageName = "photo" + Date().time

                try {
                    val url = URL(secondUrl)
                    object : Helper.CheckURLExist() {
                        override fun onPostExecute(responseCode: Int?) {
                            if (responseCode != null && responseCode == 200) {
                                DownLoadImageSecondTask(mImageSecondView, secondImageName).execute(secondUrl)
                            }
                        }
                    }.execute(url)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }

            // An "image_web_first_image_bitmap" extra fills the first slot directly from extras
            // and saves it as the first-image draft when a URI came with it. It then restores the
            // second slot from its saved draft, so both slots appear together.
            if (getFirstImageWebBitmap() != null) {
                mImageFirstView!!.setBackgroundResource(0)
                mImageFirstView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                mImageFirstViewLayout!!.setAlpha(AppConfig.LAYEROPACITY)

                val firstCapturedImageBitmap = getFirstImageWebBitmap()!!
                val firstCapturedImageName = getFirstImageWebName()
                val firstCapturedImageUri = getFirstImageWebUri()
                // A missing name extra becomes the string "null", which is non-empty, so
                // checkValidation counts the slot as named.
                firstImageName = firstCapturedImageName.toString()
                firstImageBitmap = firstCapturedImageBitmap
                firstImageUri = firstCapturedImageUri
                mImageFirstView!!.setImageURI(firstImageUri)
                if(firstCapturedImageUri != null){
                    saveFirstImage(firstCapturedImageName,firstCapturedImageBitmap,firstCapturedImageUri)
                }

                //Fetch Second Image Preference Data If Available
                val secondImageName = Helper.loadSharedPreference(KEY_SECOND_IMAGE_WEB_NAME, KEYSHARED_SECOND_IMAGE_WEB_NAME, "")
                val secondImageBitmap = Helper.loadSharedPreference(KEY_SECOND_IMAGE_WEB_BITMAP, KEYSHARED_SECOND_IMAGE_WEB_BITMAP, "")
                // The saved URI is parsed from a string, so an empty saved value yields an empty
                // Uri rather than null.
                val secondImageUri = Uri.parse(Helper.loadSharedPreference(KEY_SECOND_IMAGE_WEB_URI, KEYSHARED_SECOND_IMAGE_WEB_URI, ""))

                if (secondImageName != null) {
                    this.secondImageName = secondImageName
                }
                if (secondImageBitmap != null) {
                    this.secondImageBitmap = secondImageBitmap
                }

                if (secondImageUri.toString() != "") {
                    this.secondImageUri = secondImageUri
                }

                // Uri.parse returns a non-null Uri even for an empty saved string, so an empty
                // one is skipped here.
                if (secondImageUri.toString() != "") {
                    mImageSecondView!!.setBackgroundResource(0)
                    mImageSecondView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                    mImageSecondViewLayout!!.setAlpha(AppConfig.LAYEROPACITY)
                    mImageSecondView!!.setImageURI(secondImageUri)
                }
            }

            // This mirrors the first-slot case. The second slot comes from
            // "image_web_second_image_bitmap" and its extras, and the first slot is then restored
            // from its saved draft.
            if (getSecondImageWebBitmap() != null) {
                mImageSecondView!!.setBackgroundResource(0)
                mImageSecondView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                mImageSecondViewLayout!!.setAlpha(AppConfig.LAYEROPACITY)

                val secondCapturedImageBitmap = getSecondImageWebBitmap()!!
                val secondCapturedImageName = getSecondImageWebName()
                val secondCapturedImageUri = getSecondImageWebUri()

                // The name field is changed only when the extra exists, so an earlier value is
                // kept otherwise.
                if (secondCapturedImageName != null) {
                    secondImageName = secondCapturedImageName
                }
                secondImageBitmap = secondCapturedImageBitmap
                secondImageUri = secondCapturedImageUri
                mImageSecondView!!.setImageURI(secondImageUri)
                if(secondCapturedImageUri != null){
                    saveSecondImage(secondCapturedImageName,secondCapturedImageBitmap,secondCapturedImageUri)
                }

                //Fetch First Image Preference Data If Available
                val firstImageName = Helper.loadSharedPreference(KEY_FIRST_IMAGE_WEB_NAME, KEYSHARED_FIRST_IMAGE_WEB_NAME, "")
                val firstImageBitmap = Helper.loadSharedPreference(KEY_FIRST_IMAGE_WEB_BITMAP, KEYSHARED_FIRST_IMAGE_WEB_BITMAP, "")
                val firstImageUri = Uri.parse(Helper.loadSharedPreference(KEY_FIRST_IMAGE_WEB_URI, KEYSHARED_FIRST_IMAGE_WEB_URI, ""))

                if (firstImageName != null) {
                    this.firstImageName = firstImageName
                }
                if (firstImageBitmap != null) {
                    this.firstImageBitmap = firstImageBitmap
                }

                this.firstImageUri = firstImageUri

                if (firstImageUri != null) {
                    mImageFirstView!!.setBackgroundResource(0)
                    mImageFirstView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                    mImageFirstViewLayout!!.setAlpha(AppConfig.LAYEROPACITY)
                    mImageFirstView!!.setImageURI(firstImageUri)
                }
            }

            // A file path saved under KEY_IMAGE_WEB_PATH is deleted if it exists, and the media
            // scanner is told about the removal. Before Android Q this is done with the
            // ACTION_MEDIA_SCANNER_SCAN_FILE broadcast, and from Q on with
            // MediaScannerConnection.scanFile.
            val imagePath = Helper.loadSharedPreference("KEY_IMAGE_WEB_PATH","KEYSHARED_IMAGE_WEB_PATH","")
            if(imagePath != null){
                val deleteImgPath = Helper.loadSharedPreference("KEY_IMAGE_WEB_PATH","KEYSHARED_IMAGE_WEB_PATH"," ")

                val file = File(deleteImgPath)
                if (file.exists()) {
                    file.delete()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val uri = Uri.fromFile(File(deleteImgPath))
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    } else {
                        MediaScannerConnection.scanFile(applicationContext, arrayOf(File(deleteImgPath).toString()), arrayOf(File(deleteImgPath).name), null)
                    }
                }
            }

        }
        // The topic spinner is filled by Helper.getAllTopics; its listener is attached further
        // down.
        spTopics = findViewById(R.id.spTopics) as Spinner?
        Helper.getAllTopics(spTopics!!, this, true)

        spPerm = findViewById(R.id.spPerm) as Spinner?
        var adapter = ArrayAdapter.createFromResource(this@NewCreateBattleActivity,
                R.array.perm_array, R.layout.spinner_item)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spPerm?.adapter = adapter
        // A "battle_name_permission" extra selects the matching label of perm_array by text
        // through adapter.getPosition.
        if (sendBattlePermission() != null) {
            val permission = sendBattlePermission()!!
            spPerm?.setSelection(adapter.getPosition(permission))
        }

        spLifeTime = findViewById(R.id.spLifeTime) as Spinner?
        adapter = ArrayAdapter.createFromResource(this@NewCreateBattleActivity,
                R.array.lifetime_arary, R.layout.spinner_item)

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spLifeTime?.adapter = adapter
        // The lifetime extra is matched as a label by appending " Hours". An extra of "24" looks
        // for the item "24 Hours" in lifetime_arary.
        if (sendBattleLifeTime() != null) {
            val battleTimeLife = sendBattleLifeTime()!!
            val lifeTimeHours = battleTimeLife + " Hours"
            spLifeTime?.setSelection(adapter.getPosition(lifeTimeHours))
        }
        // Only a selection that follows a touch is saved, and once the topics are listed, the topic
        // of a duplicated battle. Every selection, including ones made by adapter loading or
        // setSelection, then snaps back to the saved position, with 0 as the default. Position 0
        // is what checkValidation treats as no topic chosen.
        var battleTopic = intent.extras?.getString("battle_name_topic")
        spTopics!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (spinnerTouched) {
                    Helper.savePrefSpinner(KEY_TOPIC_CREATE_BATTLE, position, KEYSHARED_TOPIC_CREATE_BATTLE)
                    spinnerTouched = false
                } else if (battleTopic != null) {
                    // The topic of a duplicated battle is found by text among the loaded spinner
                    // items. indexOf gives -1 when it is absent, and maxOf clamps that to position
                    // 0.
                    val topics = (0 until spTopics!!.count).map { spTopics!!.getItemAtPosition(it) }
                    Helper.savePrefSpinner(KEY_TOPIC_CREATE_BATTLE, maxOf(0, topics.indexOf(battleTopic)), KEYSHARED_TOPIC_CREATE_BATTLE)
                    battleTopic = null
                }

                // The saved position defaults to 0 when nothing was stored.
                val selectedPos = Helper.loadPrefSpinner(KEY_TOPIC_CREATE_BATTLE, KEYSHARED_TOPIC_CREATE_BATTLE, 0)

                if (selectedPos != null) {
                    spTopics!!.setSelection(selectedPos)
                }
                checkValidation(false)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spTopics!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Only a selection made by the user's touch is saved; the touch itself is not consumed
                spinnerTouched = true
                return false
            }
        })

        // The saved position is applied only when no lifetime extra selected one above.
        val lifetimeSelectedPos = Helper.loadPrefSpinner(KEY_LIFETIME_CREATE_BATTLE, KEYSHARED_LIFETIME_CREATE_BATTLE, 0)

        if (lifetimeSelectedPos != null && sendBattleLifeTime() == null) {
            spLifeTime!!.setSelection(lifetimeSelectedPos)
        }

        // The permission listener is attached before the saved permission position is applied,
        // while the lifetime listener below is attached only after its saved position is applied.
        spPerm!!.onItemSelectedListener = PermSpinnerListener()

        val permSelectedPos = Helper.loadPrefSpinner(KEY_PERM_CREATE_BATTLE, KEYSHARED_PERM_CREATE_BATTLE, 0)

        // As with lifetime, the saved permission position is applied only without a permission
        // extra.
        if (permSelectedPos != null && sendBattlePermission() == null) {
            spPerm!!.setSelection(permSelectedPos)
        }

        spLifeTime!!.onItemSelectedListener = LifetimeSpinnerListener()

    }

    /**
     * Only request code 203 is handled, and its data is read as a CropImage result. Each slot then
     * gets its view, URI, file name and bitmap string, and these are saved as drafts.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 203) {
            if (CropImage.getActivityResult(data) != null) {

                val mActivityResult = CropImage.getActivityResult(data)

                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = mActivityResult?.uri

                    var bitmap: Bitmap? = null

                    // When reading the cropped file needs the storage permission, the permission
                    // is requested with code 201 and the crop result is not applied in this call.
                    if (CropImage.isReadExternalStoragePermissionsRequired(AppController.context!!, resultUri!!)) {

                        requestPermissions(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), 201)

                    } else {
                        try {
                            // If decoding fails, bitmap stays null. The slot still gets its URI
                            // and name, but its bitmap string keeps whatever value it had before.
                            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }


                        if (REQUEST_IMAGE_CASE == "FIRST_IMAGE") {
                            mImageFirstView!!.setBackgroundResource(0)
                            mImageFirstView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                            mImageFirstViewLayout!!.alpha = AppConfig.LAYEROPACITY
                            mImageFirstView!!.setImageURI(resultUri)
                            firstImageUri = resultUri
                            // The name comes from the cropped file's URI through
                            // ImageUtil.getFileName, and is what marks the slot as filled for
                            // checkValidation.
                            firstImageName = ImageUtil.getFileName(resultUri, this@NewCreateBattleActivity)!!
                            checkValidation(false)
                            if (bitmap != null) {
                                val file = File(resultUri.path)
                                // The file size is in kilobytes. A 300000-byte crop is about 293
                                // KB, and it is compressed only if that exceeds
                                // AppConfig.IMAGE_SIZE_LIMIT.
                                val length = file.length().toDouble() / 1024
                                if (length > AppConfig.IMAGE_SIZE_LIMIT) {
                                    // The compression runs on an IO thread and the subscriber runs
                                    // later on the main thread, after the three preferences below
                                    // have been written. So the subscriber saves the bitmap string
                                    // again once it is encoded.
                                    Compressor(this)
                                            .compressToFileAsFlowable(file)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object :Consumer<File>{
                                                override fun accept(compressedFile: File) {
                                                    val path = compressedFile.getPath()
                                                    firstImageBitmap = ImageUtil.getStringImage(BitmapFactory.decodeFile(path))
                                                    Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_BITMAP, firstImageBitmap, KEYSHARED_FIRST_IMAGE_WEB_BITMAP)
                                                    compressedFile.delete()
                                                }

                                            }, Consumer<Throwable> { throwable -> throwable.printStackTrace() })
                                } else {
                                    // Files at or under the limit are encoded straight from the
                                    // decoded bitmap on the main thread.
                                    firstImageBitmap = ImageUtil.getStringImage(bitmap)
                                }

                            }

                            Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_NAME, firstImageName, KEYSHARED_FIRST_IMAGE_WEB_NAME)
                            Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_BITMAP, firstImageBitmap, KEYSHARED_FIRST_IMAGE_WEB_BITMAP)
                            Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_URI, firstImageUri.toString(), KEYSHARED_FIRST_IMAGE_WEB_URI)
                        }

                        // The second slot follows the same steps as the first, writing the
                        // second-image fields and drafts.
                        if (REQUEST_IMAGE_CASE == "SECOND_IMAGE") {
                            mImageSecondView!!.setBackgroundResource(0)
                            mImageSecondView!!.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                            mImageSecondViewLayout!!.alpha = AppConfig.LAYEROPACITY
                            mImageSecondView!!.setImageURI(resultUri)
                            secondImageUri = resultUri
                            secondImageName = ImageUtil.getFileName(resultUri, this@NewCreateBattleActivity)!!
                            checkValidation(false)
                            if (bitmap != null) {
                                val file = File(resultUri.path)
                                val length = file.length().toDouble()/ 1024
                                if (length > AppConfig.IMAGE_SIZE_LIMIT) {
                                    Compressor(this)
                                            .compressToFileAsFlowable(file)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object :Consumer<File>{
                                                override fun accept(compressedFile: File) {
                                                    val path = compressedFile.getPath()
                                                    secondImageBitmap = ImageUtil.getStringImage(BitmapFactory.decodeFile(path))
                                                    Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_BITMAP, secondImageBitmap, KEYSHARED_SECOND_IMAGE_WEB_BITMAP)
                                                    compressedFile.delete()
                                                }

                                            }, Consumer<Throwable> { throwable -> throwable.printStackTrace() })
                                } else {
                                    secondImageBitmap = ImageUtil.getStringImage(bitmap)
                                }

                            }

                            Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_NAME, secondImageName, KEYSHARED_SECOND_IMAGE_WEB_NAME)
                            Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_BITMAP, secondImageBitmap, KEYSHARED_SECOND_IMAGE_WEB_BITMAP)
                            Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_URI, secondImageUri.toString(), KEYSHARED_SECOND_IMAGE_WEB_URI)
                        }
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // A crop error is only reported with a long toast; the slot keeps its previous
                    // contents.
                    Helper.showToast(this, "Cropping failed: " + mActivityResult?.error, Toast.LENGTH_LONG)
                }
            }
        }

    }

    /**
     * Writes the three first-image drafts that onCreate restores and clearPreferences blanks; the
     * URI is stored as its string form so it can be read back with Uri.parse.
     */
    private fun saveFirstImage(firstImgName: String?, firstImgBtmp: String?, firstImgUri: Uri?) {
        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_NAME, firstImgName, KEYSHARED_FIRST_IMAGE_WEB_NAME)
        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_BITMAP, firstImgBtmp, KEYSHARED_FIRST_IMAGE_WEB_BITMAP)
        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_URI, firstImgUri.toString(), KEYSHARED_FIRST_IMAGE_WEB_URI)
    }

    /**
     * The second-slot counterpart of saveFirstImage, using the second-image draft keys.
     */
    fun saveSecondImage(secondImgName: String?, secondImgBtmp: String?, secondImgUri: Uri) {
        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_NAME, secondImgName, KEYSHARED_SECOND_IMAGE_WEB_NAME)
        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_BITMAP, secondImgBtmp, KEYSHARED_SECOND_IMAGE_WEB_BITMAP)
        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_URI, secondImgUri.toString(), KEYSHARED_SECOND_IMAGE_WEB_URI)
    }

    /**
     * With false, it checks the topic, the title and the type-specific inputs, and sets the
     * publish button enabled and red or disabled and gray. With true, no check runs and it returns
     * true. Either way isValidated and isEnable receive the result. For example, an image battle
     * with only the first slot named is invalid and leaves the button gray.
     */
    fun checkValidation(isOnSubmit: Boolean?):Boolean {
        var isValid = true

        if(!isOnSubmit!!){
            // The topic spinner is bound only after the statement extras of a duplicated battle
            // are applied; until then no topic counts as chosen.
            if ((spTopics?.selectedItemPosition ?: 0) == 0) {
                isValid = false
            }

            // A field that InputValidation.emptyText rejects makes the form invalid. The statement
            // fields follow the same rule.
            if (!InputValidation.emptyText(txtTitle!!)) {
                isValid = false
            }

            if (battleType == "statement") {
                if (!InputValidation.emptyText(txtFirstStatement!!)) {
                    isValid = false
                }

                if (!InputValidation.emptyText(txtSecondStatement!!)) {
                    isValid = false
                }
            }else if(battleType == "image"){
                // Both image names must be non-empty; the URIs and bitmap strings are not checked.
                if(firstImageName.length == 0 || secondImageName.length == 0){
                    isValid = false
                }
            }

            if (isValid) {
                btnPublish!!.isEnabled = true
                btnPublish!!.setBackgroundResource(R.drawable.button_red)
            } else {
                btnPublish!!.isEnabled = false
                btnPublish!!.setBackgroundResource(R.drawable.button_gray)
            }
        }

        isValidated = isValid

        isEnable = isValid

        return isValid
    }

    /**
     * Each of these accessors reads its extra afresh from intent.extras and returns null when
     * there are no extras or the key is absent. This one reads "battle_second_image".
     */
    fun sendBattleSecondImage(): String? {
        var secondImage: String? = null
        val extras = intent.extras
        if (extras != null) {
            secondImage = extras!!.getString("battle_second_image")
        }
        return secondImage
    }

    fun sendBattleFirstImage(): String? {
        var firstImage: String? = null
        val extras = intent.extras
        if (extras != null) {
            firstImage = extras!!.getString("battle_first_image")
        }
        return firstImage
    }

    fun sendBattleSecondStatement(): String? {
        var battleName: String? = null
        val extras = intent.extras
        if (extras != null) {
            battleName = extras!!.getString("battle_second_statement")
        }
        return battleName
    }

    /**
     * Reads "battle_first_statement"; a non-null value overrides the saved first-statement draft
     * in createBattleTextView.
     */
    fun sendBattleFirstStatement(): String? {
        var battleName: String? = null
        val extras = intent.extras
        if (extras != null) {
            battleName = extras!!.getString("battle_first_statement")
        }
        return battleName
    }

    /**
     * The value is a bare lifetime, without the " Hours" suffix that createBattleTextView appends
     * before matching the spinner label.
     */
    fun sendBattleLifeTime(): String? {
        var battleName: String? = null
        val extras = intent.extras
        if (extras != null) {
            battleName = extras!!.getString("battle_name_lifeTime")
        }
        return battleName
    }

    fun sendBattlePermission(): String? {
        var battleName: String? = null
        val extras = intent.extras
        if (extras != null) {
            battleName = extras!!.getString("battle_name_permission")
        }
        return battleName
    }

    fun sendBattleTitle(): String? {
        var battleTitle: String? = null
        val extras = intent.extras
        if (extras != null) {
            battleTitle = extras!!.getString("battle_title")
        }
        return battleTitle
    }

    fun getFirstImageWebBitmap(): String? {
        var firstImageBitmap: String? = null
        val extras = intent.extras
        if (extras != null) {
            firstImageBitmap = extras!!.getString("image_web_first_image_bitmap")
        }
        return firstImageBitmap
    }

    /**
     * The string is parsed only when present, so a missing key yields null rather than an empty
     * Uri.
     */
    fun getFirstImageWebUri(): Uri? {
        var firstImageUri: Uri? = null
        val extras = intent.extras
        if (extras != null) {
            val firstImageWebUriStr = extras!!.getString("image_web_first_image_uri")
            if (firstImageWebUriStr != null) {
                firstImageUri = Uri.parse(firstImageWebUriStr)
            }
        }
        return firstImageUri
    }

    fun getFirstImageWebName(): String? {
        var firstImageName: String? = null
        val extras = intent.extras
        if (extras != null) {
            firstImageName = extras!!.getString("image_web_first_image_name")
        }
        return firstImageName
    }

    fun getSecondImageWebBitmap(): String? {
        var secondImageBitmap: String? = null
        val extras = intent.extras
        if (extras != null) {
            secondImageBitmap = extras!!.getString("image_web_second_image_bitmap")
        }
        return secondImageBitmap
    }

    fun getSecondImageWebUri(): Uri? {
        var secondImageUri: Uri? = null
        val extras = intent.extras
        if (extras != null) {
            val secondImageWebUriStr = extras!!.getString("image_web_second_image_uri")
            if (secondImageWebUriStr != null) {
                secondImageUri = Uri.parse(secondImageWebUriStr)
            }
        }
        return secondImageUri
    }

    fun getSecondImageWebName(): String? {
        var secondImageName: String? = null
        val extras = intent.extras
        if (extras != null) {
            secondImageName = extras!!.getString("image_web_second_image_name")
        }
        return secondImageName
    }

    /**
     * Decides whether leaving needs the discard dialog. For statements it reports a change unless
     * emptyText is false for both fields. For images it reports a change when either name is
     * non-empty. For any other type it reports none. Title and spinner choices are not considered.
     */
    private fun checkValueChanged(): Boolean {
        var valueChanged = false

        if (battleType == "statement") {
            if (!InputValidation.emptyText(txtFirstStatement!!) && !InputValidation.emptyText(txtSecondStatement!!)) {
                valueChanged = false
            }else{
                valueChanged = true
            }
        }  else if(battleType == "image"){
            if(firstImageName.length > 0 || secondImageName.length > 0){
                valueChanged = true
            }else{
                valueChanged = false
            }
        }

        return valueChanged
    }

    /**
     * Drops the crop cache for both saved image URIs, then blanks every text and image draft and
     * resets the three spinner drafts to position 0. Neither the MY_PREFS_NAME file nor
     * KEY_IMAGE_WEB_PATH is touched here.
     */
    fun clearPreferences(){
        val firstImageUri = Uri.parse(Helper.loadSharedPreference(KEY_FIRST_IMAGE_WEB_URI, KEYSHARED_FIRST_IMAGE_WEB_URI, ""))
        val secondImageUri = Uri.parse(Helper.loadSharedPreference(KEY_SECOND_IMAGE_WEB_URI, KEYSHARED_SECOND_IMAGE_WEB_URI, ""))

        Helper.removeCropImageCache(firstImageUri)
        Helper.removeCropImageCache(secondImageUri)

        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_NAME, "", KEYSHARED_FIRST_IMAGE_WEB_NAME)
        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_BITMAP, "", KEYSHARED_FIRST_IMAGE_WEB_BITMAP)
        Helper.saveSharedPreference(KEY_FIRST_IMAGE_WEB_URI, "", KEYSHARED_FIRST_IMAGE_WEB_URI)

        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_NAME, "", KEYSHARED_SECOND_IMAGE_WEB_NAME)
        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_BITMAP, "", KEYSHARED_SECOND_IMAGE_WEB_BITMAP)
        Helper.saveSharedPreference(KEY_SECOND_IMAGE_WEB_URI, "", KEYSHARED_SECOND_IMAGE_WEB_URI)

        Helper.saveSharedPreference(KEY_FIRST_STATEMENT, "", KEYSHARED_FIRST_STATEMENT)
        Helper.saveSharedPreference(KEY_SECOND_STATEMENT, "", KEYSHARED_SECOND_STATEMENT)

        Helper.saveSharedPreference(KEY_TITLE_CREATE_BATTLE,"", KEYSHARED_TITLE_CREATE_BATTLE)
        Helper.savePrefSpinner(KEY_TOPIC_CREATE_BATTLE, 0, KEYSHARED_TOPIC_CREATE_BATTLE)
        Helper.savePrefSpinner(KEY_LIFETIME_CREATE_BATTLE, 0, KEYSHARED_LIFETIME_CREATE_BATTLE)
        Helper.savePrefSpinner(KEY_PERM_CREATE_BATTLE, 0, KEYSHARED_PERM_CREATE_BATTLE)
    }

    /**
     * The three spinner tooltips are shown only when PrefManager's checkAppStart returns the
     * simple class name followed by "_0", here "NewCreateBattleActivity_0".
     */
    private fun setToolTip(){
        val className = this@NewCreateBattleActivity.javaClass.simpleName
        val appFirstTimeStr = "${className}_0"

        val appStart = PrefManager.getInstance().checkAppStart(className)
        if(appStart == appFirstTimeStr){
            Helper.addToolTip(this@NewCreateBattleActivity, spTopics, R.string.tooltip_select_topic, Gravity.START, true)
            Helper.addToolTip(this@NewCreateBattleActivity, spLifeTime, R.string.tooltip_select_lifetime, Gravity.TOP, true)
            Helper.addToolTip(this@NewCreateBattleActivity, spPerm, R.string.tooltip_select_permission, Gravity.BOTTOM, true)
        }
    }

    /**
     * Downloads the first image on a background thread. The stream is opened through
     * FirebasePerfUrlConnection and closed by use after decoding, and any exception yields a null
     * bitmap. On the main thread a non-null bitmap is shown and written to a URI through
     * ImageUtil.getImageUri. It also becomes the slot's name (name plus ".jpg"), URI and bitmap
     * string, and the form is revalidated.
     */
    private inner class DownLoadImageTask(var imageView: ImageView, var name: String) : AsyncTask<String, Void, Bitmap?>() {

        override fun doInBackground(vararg params: String): Bitmap? {
            val urldisplay = params[0]
            var bitmap: Bitmap? = null
            try {
                val mInputStream = FirebasePerfUrlConnection.openStream(
                        URL(urldisplay))
                 bitmap = mInputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                imageView.setImageBitmap(result)
                val context = AppController.context
                var mImageURI: Uri? = null
                // Without an AppController context the URI stays null, but the name and bitmap
                // string are still set, so the slot still counts as filled.
                if (context != null) {
                    mImageURI = ImageUtil.getImageUri(context, result)
                }
                firstImageName = name+".jpg"
                firstImageUri = mImageURI
                firstImageBitmap = ImageUtil.getStringImage(result)
                checkValidation(false)
            }
        }
    }

    /**
     * The second-slot counterpart of DownLoadImageTask. It differs only in writing the
     * second-image fields and in requiring AppController.context to be present when the download
     * succeeds.
     */
    private inner class DownLoadImageSecondTask(var imageView: ImageView?, var name: String) : AsyncTask<String, Void, Bitmap?>() {

        override fun doInBackground(vararg params: String): Bitmap? {
            val urldisplay = params[0]
            var bitmap: Bitmap? = null
            try {
                val mInputStream = FirebasePerfUrlConnection.openStream(
                        URL(urldisplay))
                bitmap = mInputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {

                imageView!!.setImageBitmap(result)
                val mImageURI = ImageUtil.getImageUri(AppController.context!!, result)

                secondImageName = name+".jpg"
                secondImageUri = mImageURI
                secondImageBitmap = ImageUtil.getStringImage(result)
                checkValidation(false)
            }
        }
    }

    /**
     * Reflects the last checkValidation result; setEnable changes it only until the next
     * checkValidation call overwrites it.
     */
    fun isEnable(): Boolean {
        return isEnable
    }

    fun setEnable(enable: Boolean) {
        isEnable = enable
    }

    fun getContainer(): ViewGroup? {
        return container
    }

    fun setContainer(container: ViewGroup?) {
        this.container = container
    }

    /**
     * Also overwritten by every checkValidation call, regardless of what setValidated stored.
     */
    fun isValidated(): Boolean {
        return isValidated
    }

    fun setValidated(validated: Boolean) {
        isValidated = validated
    }

    fun getFirstImageUri(): Uri? {
        return firstImageUri
    }

    fun setFirstImageUri(firstImageUri: Uri?) {
        this.firstImageUri = firstImageUri
    }

    fun getSecondImageUri(): Uri? {
        return secondImageUri
    }

    fun setSecondImageUri(secondImageUri: Uri?) {
        this.secondImageUri = secondImageUri
    }

    fun getSpinnerTouched(): Boolean {
        return spinnerTouched
    }

    /**
     * Setting true makes the next topic selection be saved as the topic draft, just as a touch on
     * the spinner would.
     */
    fun setSpinnerTouched(spinnerTouched: Boolean) {
        this.spinnerTouched = spinnerTouched
    }

    companion object {
        /**
         * Holds the instance that ran onCreate most recently, and is reset to null in onDestroy
         * only when that same instance is destroyed.
         */
        var createActivity: Activity? = null
        private val MAXLENGTH = "150"
        /**
         * The publish click clears this preferences file and refills it with the image names and
         * bitmap strings on every click.
         */
        val MY_PREFS_NAME = "MyPrefsImagesFile"
        /**
         * Each draft value is passed to Helper together with its matching KEYSHARED_ constant
         * below, and the same pair must be used for saving and loading.
         */
        val KEY_TITLE_CREATE_BATTLE = "KEY_TITLE_CREATE_BATTLE"
        val KEY_TOPIC_CREATE_BATTLE = "KEY_TOPIC_CREATE_BATTLE"
        val KEY_LIFETIME_CREATE_BATTLE = "KEY_LIFETIME_CREATE_BATTLE"
        val KEY_PERM_CREATE_BATTLE = "KEY_PERM_CREATE_BATTLE"
        val KEY_PICKVALUE_CREATE_BATTLE = "KEY_PICKVALUE_CREATE_BATTLE"
        val KEY_FIRST_STATEMENT = "KEY_FIRST_STATEMENT"
        val KEY_SECOND_STATEMENT = "KEY_SECOND_STATEMENT"
        /**
         * The stored key is the string value, which drops the underscore that the constant's name
         * has before NAME, BITMAP and URI. Changing these strings would orphan drafts that were
         * already saved.
         */
        val KEY_FIRST_IMAGE_WEB_NAME = "KEY_FIRST_IMAGE_WEBNAME"
        val KEY_FIRST_IMAGE_WEB_BITMAP = "KEY_FIRST_IMAGE_WEBBITMAP"
        val KEY_FIRST_IMAGE_WEB_URI = "KEY_FIRST_IMAGE_WEBURI"
        val KEY_SECOND_IMAGE_WEB_NAME = "KEY_SECOND_IMAGE_WEBNAME"
        val KEY_SECOND_IMAGE_WEB_BITMAP = "KEY_SECOND_IMAGE_WEBBITMAP"
        val KEY_SECOND_IMAGE_WEB_URI = "KEY_SECOND_IMAGE_WEBURI"

        val KEYSHARED_TITLE_CREATE_BATTLE = "KEYSHARED_TITLE_CREATE_BATTLE"
        val KEYSHARED_TOPIC_CREATE_BATTLE = "KEYSHARED_TOPIC_CREATE_BATTLE"
        val KEYSHARED_LIFETIME_CREATE_BATTLE = "KEYSHARED_LIFETIME_CREATE_BATTLE"
        val KEYSHARED_PERM_CREATE_BATTLE = "KEYSHARED_PERM_CREATE_BATTLE"
        val KEYSHARED_PICKVALUE_CREATE_BATTLE = "KEYSHARED_PICKVALUE_CREATE_BATTLE"
        val KEYSHARED_FIRST_STATEMENT = "KEYSHARED_FIRST_STATEMENT"
        val KEYSHARED_SECOND_STATEMENT = "KEYSHARED_SECOND_STATEMENT"
        val KEYSHARED_FIRST_IMAGE_WEB_NAME = "KEYSHARED_FIRST_IMAGE_WEBNAME"
        val KEYSHARED_FIRST_IMAGE_WEB_BITMAP = "KEYSHARED_FIRST_IMAGE_WEBBITMAP"
        val KEYSHARED_FIRST_IMAGE_WEB_URI = "KEYSHARED_FIRST_IMAGE_WEBURI"
        val KEYSHARED_SECOND_IMAGE_WEB_NAME = "KEYSHARED_SECOND_IMAGE_WEBNAME"
        val KEYSHARED_SECOND_IMAGE_WEB_BITMAP = "KEYSHARED_SECOND_IMAGE_WEBBITMAP"
        val KEYSHARED_SECOND_IMAGE_WEB_URI = "KEYSHARED_SECOND_IMAGE_WEBURI"

        val TAG = "NewBattleActivity"
    }
}
