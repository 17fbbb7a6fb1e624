/*
 * Runs a web image search through the Custom Search API, shows the hits in a three-column grid,
 * and forwards a cropped pick to a battle screen. onCreate copies the launch extras into companion
 * fields, and when launched with ACTION_SEARCH it screens the query and starts DownLoadImageWeb.
 * That task fills the list the adapter was built on from a background thread, then refreshes the
 * grid in onPostExecute. onActivityResult takes the crop result, picks the first or second image
 * slot from SearchImageWebAdapter.REQUEST_IMAGE_CASE, encodes the image (compressing large files
 * first) and starts NewCreateBattleActivity or NewBattleEditActivity before finishing.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.canhub.cropper.CropImage
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.customsearch.Customsearch
import com.google.api.services.customsearch.model.Search
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SearchImageWebAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.compressor.Compressor
import com.alrafen.sociabatt.model.ImageWeb
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

class SearchImageWebActivity : BaseActivity() {

    /**
     * Built in onCreate over the same list DownLoadImageWeb appends to, so notifyDataSetChanged in
     * onPostExecute is all it needs to show new results.
     */
    private var adapter: SearchImageWebAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Set from the search intent and written back into the search view by onCreateOptionsMenu; it
     * stays "" when the activity was not opened by a search.
     */
    private var query: String? = ""
    /**
     * The cancel-proof dialog made in onCreate is replaced by the spinner dialog once a search
     * starts; DownLoadImageWeb dismisses whichever one this field holds at that time.
     */
    private var pDialog: ProgressDialog? = null
    private var termsServiceTV: TextView? = null
    private var termsServiceLinear: LinearLayout? = null
    /**
     * Base64-style string from ImageUtil.getStringImage for the first slot; if no bitmap could be
     * read or compression fails, the initial single space is what gets forwarded.
     */
    private var firstImageBitmap: String = " "
    /**
     * Same as firstImageBitmap, for the second slot.
     */
    private var secondImageBitmap: String = " "

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_image_web)
        activity = this
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // Each present key overwrites REQUEST_IMAGE in turn, so when several are sent the
            // later checks win, with SECOND_IMAGE_WEB_BATTLE_EDIT taking precedence.
            if (extras.getString("FIRST_IMAGE_WEB") != null) {
                REQUEST_IMAGE = extras.getString("FIRST_IMAGE_WEB")!!
            }
            if (extras.getString("SECOND_IMAGE_WEB") != null) {
                REQUEST_IMAGE = extras.getString("SECOND_IMAGE_WEB")!!
            }
            if (extras.getString("FIRST_IMAGE_WEB_BATTLE_EDIT") != null) {
                REQUEST_IMAGE = extras.getString("FIRST_IMAGE_WEB_BATTLE_EDIT")!!
            }
            if (extras.getString("SECOND_IMAGE_WEB_BATTLE_EDIT") != null) {
                REQUEST_IMAGE = extras.getString("SECOND_IMAGE_WEB_BATTLE_EDIT")!!
            }
            // Either battle-edit key switches to edit mode, and then every extra below is read
            // with !!, so the caller must send all of them or a NullPointerException is thrown.
            if (extras.getString("SECOND_IMAGE_WEB_BATTLE_EDIT")!=null || extras.getString("FIRST_IMAGE_WEB_BATTLE_EDIT")!=null) {
                // Kept in companion fields so onActivityResult can hand the whole edit state back
                // unchanged to NewBattleEditActivity.
                titleBattle = extras.getString("TITLE_BATTLE_EDIT")!!
                topicBattleName = extras.getString("TOPIC_BATTLE_EDIT")!!
                permBattleName = extras.getString("PERM_BATTLE_EDIT")!!
                // Secod Image Battle Edit
                oldFirstImageName = extras.getString("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT")!!
                oldSecondImageName = extras.getString("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT")!!
                secondImageNameBE = extras.getString("SECOND_IMAGE_NAME_BATTLE_EDIT")!!
                secondImageBitmapBE = extras.getString("SECOND_IMAGE_BITMAP_BATTLE_EDIT")!!
                secondImageUriBE = extras.getString("SECOND_IMAGE_URI_BATTLE_EDIT")!!
                // First Image Battle Edit
                firstImageNameBE = extras.getString("FIRST_IMAGE_NAME_BATTLE_EDIT")!!
                firstImageBitmapBE = extras.getString("FIRST_IMAGE_BITMAP_BATTLE_EDIT")!!
                firstImageUriBE = extras.getString("FIRST_IMAGE_URI_BATTLE_EDIT")!!
                // check choices editBattle
                checkOne = extras.getString("CHECKED_ONE")!!
                checkTwo = extras.getString("CHECKED_TWO")!!
                userid = extras.getString("UserId")!!
                battleuid = extras.getString("BattleUId")!!
                battleid = extras.getString("Battleid")!!
                userUniqueId = extras.getString("UserUniqueId")!!
            }
            if (extras.getString("SECOND_IMAGE_WEB_BATTLE_EDIT") != null) {
                REQUEST_IMAGE = extras.getString("SECOND_IMAGE_WEB_BATTLE_EDIT")!!
            }
        }

        val recycleView = findViewById<RecyclerView>(R.id.recycler_view)
        termsServiceTV = findViewById(R.id.terms_service_tv)
        termsServiceLinear = findViewById(R.id.terms_service_Linear)

        // The link only opens when some installed app can handle ACTION_VIEW for the URL;
        // otherwise the tap does nothing.
        termsServiceTV?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val url = applicationContext.resources.getString(R.string.lbl_url_terms_service)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
        })

        val context: Context = this@SearchImageWebActivity
        pDialog = ProgressDialog(context)
        pDialog!!.setCancelable(false)
        // Shared, mutable result list: the adapter reads it and the background task appends to it
        // in place.
        val imageWebs: MutableList<ImageWeb> = java.util.ArrayList()
        adapter = SearchImageWebAdapter(context, imageWebs)
        recycleView.layoutManager = GridLayoutManager(context, 3)
        recycleView.itemAnimator = DefaultItemAnimator()
        recycleView.adapter = adapter

        Log.d("aaa", "isNetworkAvailable out " + Helper.isNetworkAvailable(context))
        // Searches only run when this launch carries ACTION_SEARCH, which is how submissions from
        // a SearchView bound to this component's searchable info arrive.
        if (Intent.ACTION_SEARCH == intent.action) {
            query = intent.getStringExtra(SearchManager.QUERY)
            if (Helper.isNetworkAvailable(context)) {
                Helper.hideKeyboard(this)
                val result = Helper.filterOffensiveWords(query!!)
                // A non-negative result from filterOffensiveWords blocks the search and only shows
                // the dialog; a negative result lets the download start.
                if (result >= 0) {
                    MaterialDialog.Builder(context)
                            .title(applicationContext.resources.getString(R.string.lbl_no_result_found))
                            .content(applicationContext.resources.getString(R.string.valid_search))
                            .positiveText(applicationContext.resources.getString(R.string.lbl_ok))
                            .onPositive { p0, p1 -> }
                            .show()
                } else {
                    // Replaces the dialog made above, and this spinner is the one DownLoadImageWeb
                    // later dismisses.
                    pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(context, applicationContext.resources.getString(R.string.lbl_loading))
                    DownLoadImageWeb(query!!, imageWebs).execute()
                }
                // Shown whenever the network is available, even if the query was rejected by the
                // filter.
                termsServiceLinear?.setVisibility(View.VISIBLE)
            } else {
                // Without a network nothing is fetched and the terms panel keeps its layout
                // visibility.
                Helper.showToast(context, applicationContext.resources.getString(R.string.network_failed), Toast.LENGTH_LONG)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_image_web_menu, menu)
        val item = menu.findItem(R.id.action_search)
        searchView = item.actionView as SearchView
        // Only a forced night mode gets the dark bar; follow-system or unspecified modes get the
        // white bar.
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#ffffff")))
        } else {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#23415C")))
        }
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The search field's magnifier drawable is removed and sized to wrap content, so it takes
        // no visible space.
        val searchIcon = searchView!!.findViewById<ImageView>(R.id.search_mag_icon)
        searchIcon.setAdjustViewBounds(true)
        searchIcon.setLayoutParams(LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT))
        searchIcon.setImageDrawable(null)

        // Binding the searchable info makes a submitted query relaunch the searchable activity
        // with ACTION_SEARCH, which onCreate handles.
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView!!.setQueryHint(applicationContext.resources.getString(R.string.action_search))
        // Not iconified and unlimited width keep the field open across the whole bar; setQuery
        // with false shows the last query without submitting it again, and clearFocus keeps the
        // keyboard down.
        searchView!!.setIconifiedByDefault(false)
        searchView!!.setMaxWidth(Int.MAX_VALUE)
        searchView!!.setQuery(query, false)
        searchView!!.clearFocus()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The client is built with no request initializer; the API key, cx and image filters are set
     * on each request in DownLoadImageWeb instead.
     */
    private fun getCustomSearch(): Customsearch {
        return Customsearch.Builder(NetHttpTransport(), JacksonFactory(), null).setRootUrl(AppConfig.CUSTOM_SEARCH_ROOT).build()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Only crop results are handled; a null crop result returns at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            var result = CropImage.getActivityResult(data) ?: return
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                var bitmap: Bitmap? = null
                // When the URI needs storage permission, the permission is requested and this
                // result is not processed further, so nothing is forwarded.
                if (CropImage.isReadExternalStoragePermissionsRequired(AppController.context!!, resultUri!!)) {
                    requestPermissions(Array(1) { Manifest.permission.READ_EXTERNAL_STORAGE }, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
                } else {
                    try {
                        // On IOException bitmap stays null, so encoding is skipped but the next
                        // screen is still started with the field's current value.
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // The slot comes from the adapter's REQUEST_IMAGE_CASE, not from REQUEST_IMAGE
                    // read in onCreate.
                    if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("FIRST_IMAGE_WEB") || SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("FIRST_IMAGE_WEB_BATTLE_EDIT")) {
                        var imageName: String = ImageUtil.getFileName(resultUri, applicationContext)
                        if (bitmap != null) {
                            val path = resultUri.path
                            val file = File(path)
                            // Size in kilobytes from the file at the URI path, e.g. 3,145,728
                            // bytes gives 3072 KB, which is compared with
                            // AppConfig.IMAGE_SIZE_LIMIT.
                            val size = file.length().toDouble()
                            val kbs = size / 1024
                            if (kbs > AppConfig.IMAGE_SIZE_LIMIT) {
                                // blockingSubscribe makes the main thread wait until compression
                                // ends, so firstImageBitmap is set before the intent is built; the
                                // compressed file is deleted after encoding, and on error the
                                // trace is printed and the field keeps its value.
                                Compressor(applicationContext)
                                        .compressToFileAsFlowable(file)
                                        .subscribeOn(Schedulers.io())
                                        .blockingSubscribe(Consumer { file ->
                                            val compressedPath = file?.path
                                            firstImageBitmap = ImageUtil.getStringImage(BitmapFactory.decodeFile(compressedPath))
                                            file?.delete()
                                        }, Consumer { throwable -> throwable?.printStackTrace() })
                            } else {
                                // At or under the limit, the bitmap already read from the URI is
                                // encoded directly.
                                firstImageBitmap = ImageUtil.getStringImage(bitmap)
                            }
                        }

                        // The create flow gets only this slot's image data plus battle_type, and
                        // this activity finishes so back does not return here.
                        if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("FIRST_IMAGE_WEB")) {
                            val intent = Intent(this@SearchImageWebActivity, NewCreateBattleActivity::class.java)
                            intent.putExtra("image_web_first_image_bitmap", firstImageBitmap)
                            intent.putExtra("image_web_first_image_uri", resultUri.toString())
                            intent.putExtra("image_web_first_image_name", imageName)
                            intent.putExtra("battle_type", "image")
                            startActivity(intent)
                            finish()
                        } else if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("FIRST_IMAGE_WEB_BATTLE_EDIT")){
                            // The edit flow gets the new first image plus all stored edit state;
                            // the id extras are sent under keys ending in B, e.g. UserId comes
                            // back as UserIdB.
                            val intent = Intent(this@SearchImageWebActivity, NewBattleEditActivity::class.java)
                            intent.putExtra("image_web_first_image_bitmap", firstImageBitmap)
                            intent.putExtra("image_web_first_image_uri", resultUri.toString())
                            intent.putExtra("image_web_first_image_name", imageName)
                            intent.putExtra("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT", oldFirstImageName)
                            intent.putExtra("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT", oldSecondImageName)
                            intent.putExtra("TITLE_BATTLE_EDIT", titleBattle)
                            intent.putExtra("TOPIC_BATTLE_EDIT", topicBattleName)
                            intent.putExtra("PERM_BATTLE_EDIT", permBattleName)
                            // Secod Image Battle Edit
                            intent.putExtra("SECOND_IMAGE_NAME_BATTLE_EDIT", secondImageNameBE)
                            intent.putExtra("SECOND_IMAGE_BITMAP_BATTLE_EDIT", secondImageBitmapBE)
                            intent.putExtra("SECOND_IMAGE_URI_BATTLE_EDIT", secondImageUriBE)
                            // check choices editBattle
                            intent.putExtra("CHECKED_ONE", checkOne)
                            intent.putExtra("CHECKED_TWO", checkTwo)
                            intent.putExtra("UserIdB", userid)
                            intent.putExtra("BattleUIdB", battleuid)
                            intent.putExtra("BattleidB", battleid)
                            intent.putExtra("UserUniqueIdB", userUniqueId)
                            startActivity(intent)
                            finish()
                        }
                    }

                    // Mirrors the first-slot branch; because each case string matches only one of
                    // the two conditions, at most one branch runs.
                    if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("SECOND_IMAGE_WEB") || SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("SECOND_IMAGE_WEB_BATTLE_EDIT")) {
                        var imageName: String = ImageUtil.getFileName(resultUri, applicationContext)
                        if (bitmap != null) {
                            val path = resultUri.path
                            val file = File(path)
                            val size = file.length().toDouble()
                            val kbs = size / 1024
                            if (kbs > AppConfig.IMAGE_SIZE_LIMIT) {
                                Compressor(applicationContext)
                                        .compressToFileAsFlowable(file)
                                        .subscribeOn(Schedulers.io())
                                        .blockingSubscribe(Consumer { file ->
                                            val compressedPath = file?.path
                                            secondImageBitmap = ImageUtil.getStringImage(BitmapFactory.decodeFile(compressedPath))
                                            file?.delete()
                                        }, Consumer<Throwable> { throwable -> throwable.printStackTrace() })
                            } else {
                                secondImageBitmap = ImageUtil.getStringImage(bitmap)
                            }
                        }

                        if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("SECOND_IMAGE_WEB")) {
                            val intent = Intent(this@SearchImageWebActivity, NewCreateBattleActivity::class.java)
                            intent.putExtra("image_web_second_image_bitmap", secondImageBitmap)
                            intent.putExtra("image_web_second_image_uri", resultUri.toString())
                            intent.putExtra("image_web_second_image_name", imageName)
                            intent.putExtra("battle_type", "image")
                            startActivity(intent)
                            finish()
                        } else if (SearchImageWebAdapter.REQUEST_IMAGE_CASE.equals("SECOND_IMAGE_WEB_BATTLE_EDIT")) {
                            // For a second-slot edit, the first image travels back from the stored
                            // BE values, while the SECOND_IMAGE_* extras now carry the newly
                            // cropped image.
                            val intent = Intent(this@SearchImageWebActivity, NewBattleEditActivity::class.java)
                            // First Image Battle Edit
                            intent.putExtra("image_web_first_image_bitmap", firstImageBitmapBE)
                            intent.putExtra("image_web_first_image_uri", firstImageUriBE)
                            intent.putExtra("image_web_first_image_name", firstImageNameBE)
                            // Secod Image Battle Edit
                            intent.putExtra("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT", oldFirstImageName)
                            intent.putExtra("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT", oldSecondImageName)
                            intent.putExtra("TITLE_BATTLE_EDIT", titleBattle)
                            intent.putExtra("TOPIC_BATTLE_EDIT", topicBattleName)
                            intent.putExtra("PERM_BATTLE_EDIT", permBattleName)
                            intent.putExtra("SECOND_IMAGE_NAME_BATTLE_EDIT", imageName)
                            intent.putExtra("SECOND_IMAGE_BITMAP_BATTLE_EDIT", secondImageBitmap)
                            intent.putExtra("SECOND_IMAGE_URI_BATTLE_EDIT", resultUri.toString())
                            intent.putExtra("CHECKED_ONE", checkOne)
                            intent.putExtra("CHECKED_TWO", checkTwo)
                            intent.putExtra("UserIdB", userid)
                            intent.putExtra("BattleUIdB", battleuid)
                            intent.putExtra("BattleidB", battleid)
                            intent.putExtra("UserUniqueIdB", userUniqueId)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any other result code, such as a cancelled crop, is ignored.
                Helper.showToast(applicationContext, "Cropping failed: " + result?.error, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Inner class so the task can reach pDialog, adapter and getCustomSearch of the running
     * activity; query and the shared list are fixed at construction.
     */
    private inner class DownLoadImageWeb(private val query: String, private val imageWebs: MutableList<ImageWeb>) : AsyncTask<String?, Void?, Void?>() {

        /**
         * Runs off the main thread, so UI work here goes through runOnUiThread.
         */
        override fun doInBackground(vararg params: String?): Void? {
            var customSearch: Customsearch? = getCustomSearch()
            var list: Customsearch.Cse.List? = null
            var isError = false
            try {
                // Building the request can throw IOException, which only marks the run as failed.
                list = customSearch?.cse()?.list(query)
            } catch (e: IOException) {
                e.printStackTrace()
                isError = true
            }
            if (list == null) {
                isError = true
            }
            // Restricts results to large photo images with safe search on; key and cx come from
            // AppConfig.
            list!!.key = AppConfig.keyOfcustomSearchApi
            list.cx = AppConfig.cxOfcustomSearchApi
            list.searchType = "image"
            list.imgSize = "large"
            list.imgType = "photo"
            list.safe = "active"
            var result: Search? = null
            try {
                // The network call itself; an IOException here leaves result null and flags the
                // error.
                result = list.execute()
            } catch (e: IOException) {
                e.printStackTrace()
                isError = true
            }
            // The error toast is posted to the main thread because this method runs in the
            // background.
            if (isError) {
                runOnUiThread { Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_search_error), Toast.LENGTH_LONG) }
                if (pDialog != null) {
                    pDialog!!.dismiss()
                }
            }
            // result.isEmpty() is true when the response map has no fields; items may still be
            // null, hence orEmpty below.
            if (result == null || result.isEmpty()) {
                if (pDialog != null) {
                    pDialog!!.dismiss()
                }
            } else {
                for (item in result.items.orEmpty()) {
                    // Each hit's link becomes one ImageWeb; the adapter is not told until
                    // onPostExecute runs on the main thread.
                    imageWebs.add(ImageWeb(item.link))
                }
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground and always dismisses the dialog and
         * refreshes the grid, whatever the outcome.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (pDialog != null) {
                pDialog!!.dismiss()
            }
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }

            // An empty list covers errors, blocked responses and searches with no hits alike.
            if (imageWebs.isEmpty()) {
                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_no_result_found), Toast.LENGTH_LONG)
                if (pDialog != null) {
                    pDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Static state that outlives each activity instance: onCreate writes these only when edit
     * extras are present, so values from an earlier edit session remain until overwritten.
     */
    companion object {
        /**
         * Points at the latest instance created by onCreate.
         */
        var activity: Activity? = null
        /**
         * Starts as a single space and is overwritten by whichever image-web extra onCreate finds
         * last.
         */
        var REQUEST_IMAGE: String = " "
        var titleBattle: String = ""
        var topicBattleName: String = ""
        var permBattleName: String = ""
        // Second Image
        var secondImageNameBE: String = ""
        var secondImageBitmapBE: String = ""
        /**
         * Edit choices and ids read in onCreate and returned to NewBattleEditActivity on both edit
         * paths.
         */
        var checkOne: String = ""
        var checkTwo: String = ""
        var userid: String = ""
        var battleuid: String = ""
        var battleid: String = ""
        var userUniqueId: String = ""
        var secondImageUriBE: String = ""
        // Old Name Images
        var oldFirstImageName: String = ""
        var oldSecondImageName: String = ""
        // First Image
        var firstImageNameBE: String = ""
        var firstImageBitmapBE: String = ""
        var firstImageUriBE: String = ""
    }

}
