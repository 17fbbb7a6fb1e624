/*
 * Shows a user's profile image full screen and, when the viewer is the signed-in user, lets them
 * replace it through a crop screen or remove it. A chosen image goes from the cropper's result,
 * through a storage-permission request when one is needed, into uploadCroppedImage, which decodes
 * it, starts the background upload and returns the crop Uri to the calling screen. The upload and
 * the removal both post to AppConfig.URL_USER_UPLOAD and keep the image names stored in
 * SessionManager in step with the server's reply. oldImageName starts from the launching intent
 * and is replaced whenever an upload reply carries oldImage, so later requests name the current
 * image.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.transition.ChangeBounds
import android.transition.Explode
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.compressor.Compressor
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.RequestHandler
import com.alrafen.sociabatt.utilities.SessionManager

import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives imagePath, oldImageName, visitedUserId and visitedUserFullName as intent extras and
 * hands its outcome back through setResult before finishing.
 */
class FullProfileImageActivity : BaseActivity() {

    lateinit var session: SessionManager
    /**
     * Sent as old_image on upload and image_name on removal, so it must name the image the server
     * currently holds.
     */
    var oldImageName: String? = null
    lateinit var pDialog : ProgressDialog

    /**
     * Decoded from the crop result in uploadCroppedImage and passed to the upload task; it is
     * cleared on each new crop result.
     */
    private var bitmap: Bitmap? = null
    /**
     * Kept across the permission request so that onRequestPermissionsResult can resume the upload
     * with the same image.
     */
    private var mCropImageUri: Uri? = null

    /**
     * Compared with the session's user id as a string to decide whether the viewer owns the
     * profile, which selects the menu and the action-bar title.
     */
    private var visitedUserId: String? = null
    private var visitedUserFullName: String? = null

    companion object {
        /**
         * Form key that carries the Base64 image text in the upload request.
         */
        const val UPLOAD_KEY = "image"
        const val TAG = "fullProfileImage"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(applicationContext)
        setContentView(R.layout.activity_full_profile_image)
        val profileImage = findViewById<View>(R.id.ivProfileImage) as SimpleDraweeView
        val extras = intent.extras
        if (extras != null) {
            val imageUrl = extras.getString("imagePath")
            oldImageName = extras.getString("oldImageName")
            visitedUserId = extras.getString("visitedUserId")

            if (extras.getString("visitedUserFullName") != null) {
                visitedUserFullName = extras.getString("visitedUserFullName")
            }

            // Without an image URL the view stays empty and no window transitions are installed.
            if (imageUrl != null) {
                profileImage.setImageURI(imageUrl)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val explode = Explode()
                    explode.duration = 500
                    window.enterTransition = explode
                    window.exitTransition = explode
                    val changeBounds = ChangeBounds()
                    // Binds the bounds change to the image view so the shared-element entry
                    // animates only that view.
                    changeBounds.addTarget(profileImage)
                    window.sharedElementEnterTransition = changeBounds
                }
            }
            // Runs only when extras exist, so without extras the Up arrow and title are never set.
            setupActionBar()
        }
    }

    private fun setupActionBar() {
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            // session.userId may be null, and its toString then yields "null", which only matches
            // an id passed as that same text; otherwise the visited user's name is shown as the
            // title.
            if (visitedUserId != session.userId.toString()) {
                actionbar.title = visitedUserFullName
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the owner's menu is expected to hold action_edit_profile_image; visitors get the
        // display-only menu.
        if (visitedUserId == session.userId.toString()) {
            menuInflater.inflate(R.menu.full_profile_image_menu, menu)
        } else {
            menuInflater.inflate(R.menu.full_profile_image_display_menu, menu)
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes through the reverse of the shared-element transition rather than closing at
        // once.
        supportFinishAfterTransition()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit_profile_image -> {
                // With no stored image name there is nothing to remove, so the cropper opens
                // directly instead of offering the choice dialog.
                if (session.oldUserImg == "") {

                    // Requests a 400 by 400 result from the cropper; its outcome comes back in
                    // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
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
                        .itemsCallback { _, _, which, _ ->
                            when (which) {
                                // Index 0 of user_upload_image_options opens the cropper with the
                                // same settings as the direct path.
                                0 -> {
                                    CropImage.activity()
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .setActivityTitle("")
                                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                                        .setCropMenuCropButtonTitle("Done")
                                        .setRequestedSize(400, 400)
                                        .start(this)
                                }
                                1 -> {
                                    // Removes the signed-in user's image, using the session id
                                    // rather than visitedUserId; with no session id nothing
                                    // happens.
                                    session.userId?.let { removePhoto(it) }
                                }
                            }
                        }.show()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (result != null) {
                if (resultCode == Activity.RESULT_OK) {
                    val imageUri = result.uri
                    bitmap = null
                    // If reading the cropped file needs the storage permission, the upload waits
                    // for the grant under request code 201; otherwise it starts at once.
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri!!)) {
                        mCropImageUri = imageUri
                        // The code 201 must match the check in onRequestPermissionsResult, or the
                        // upload never resumes.
                        requestPermissions(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                    } else {
                        mCropImageUri = imageUri
                        uploadCroppedImage()
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Helper.showToast(this, "Cropping failed: " + result?.error, Toast.LENGTH_LONG)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied grant, or an empty grant array from a cancelled request, leaves the screen open
        // with no upload.
        if (requestCode == 201 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && mCropImageUri != null) {
            uploadCroppedImage()
        }
    }

    /**
     * Reads the cropped image at mCropImageUri, uploads it and returns it to the profile screen. A
     * file that cannot be read shows an error instead, and the screen stays open.
     */
    private fun uploadCroppedImage() {
        try {
            //Getting the Bitmap from the cropped image
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, mCropImageUri)
        } catch (e: IOException) {
            e.printStackTrace()
            Helper.showToast(this, applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
            // Returning here skips the upload and keeps the activity open so the user can try
            // again.
            return
        }
        // Only starts the background task; the result intent is set and the screen finishes while
        // the upload is still running.
        uploadImage()
        val returnIntent = Intent()
        returnIntent.putExtra("mCropImageUri", mCropImageUri.toString())
        // Holds the name stored before this upload, since onPostExecute updates the session only
        // later.
        returnIntent.putExtra("oldImageName", session.oldUserImg)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun uploadImage() {
        // A local AsyncTask that captures the activity's fields: doInBackground builds and posts
        // the form off the main thread, and onPostExecute reads the reply on the main thread.
        class UploadImage : AsyncTask<Bitmap, Void, String>() {
            private val rh = RequestHandler()
            override fun onPostExecute(s: String?) {
                super.onPostExecute(s)

                var result = ""
                try {
                    // A reply without oldImage or msg throws JSONException, leaving result empty
                    // so the error toast shows; if oldImage parsed but msg is missing, the session
                    // names are already updated.
                    val jObject = JSONObject(s)
                    oldImageName = jObject.getString("oldImage")
                    session.userImg = jObject.getString("oldImage")
                    session.oldUserImg = oldImageName
                    result = jObject.getString("msg")

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (result != "") {
                    // The application context is used because the activity may already have
                    // finished when the reply arrives.
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_profile_image_saved), Toast.LENGTH_LONG)
                } else {
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                }
            }

            override fun doInBackground(vararg params: Bitmap): String? {
                val bitmap = params[0]
                //Uploading code
                val uploadImages = arrayOfNulls<String>(1)
                // The file size is read from the crop Uri's path, not from the bitmap, so it
                // reflects the stored file.
                val originalFile = File(mCropImageUri?.path!!)
                // Bytes become kilobytes for comparison, e.g. a 1,536,000-byte file gives 1500.0.
                val fileSizeInKByte = originalFile.length().toDouble() / 1024

                if (fileSizeInKByte > AppConfig.IMAGE_SIZE_LIMIT) {
                    //compress image
                    val context = applicationContext
                    // Files over AppConfig.IMAGE_SIZE_LIMIT KB are compressed first. The
                    // subscriber fills uploadImages[0] on this background thread before the
                    // request is sent and then deletes both the compressed and the original file.
                    Compressor(context).compressToFileAsFlowable(originalFile)
                            .subscribeOn(Schedulers.io())
                            .blockingSubscribe({ compressedFile ->
                                // Now its compressed image bitmap
                                val myCompressedBitmap = BitmapFactory.decodeFile(compressedFile?.path)

                                // If compression fails, the error handler only logs it and
                                // uploadImages[0] stays null, so the image key is sent with no
                                // value.
                                uploadImages[0] = ImageUtil.getStringImage(myCompressedBitmap)
                                // Delete both files once the image is encoded
                                compressedFile?.delete()
                                originalFile.delete()
                            }, { throwable ->
                                throwable?.printStackTrace()
                            })
                } else {
                    // Files within the limit are sent uncompressed, encoded from the bitmap that
                    // uploadCroppedImage decoded and execute passed in.
                    uploadImages[0] = if (bitmap != null) ImageUtil.getStringImage(bitmap) else null
                }
                val data = HashMap<String, String?>()
                data[UPLOAD_KEY] = uploadImages[0]
                data["old_image"] = oldImageName

                data["user_id"] = session.userId.toString()
                data["post_type"] = "save_user_image"
                data["image_case"] = "full_image_preview"
                data["user_unique_id"] = session.userUid

                if (mCropImageUri != null) {
                    val pickedImage = mCropImageUri!!
                    val context = applicationContext
                    data["profile_image"] = ImageUtil.getFileName(pickedImage, context)
                }

                // Posts the form synchronously on this worker thread; the reply string becomes the
                // argument of onPostExecute.
                return rh.sendPostRequest(AppConfig.URL_USER_UPLOAD, data)
            }
        }

        val ui = UploadImage()
        // bitmap must already be set by uploadCroppedImage, because the small-file branch encodes
        // params[0].
        ui.execute(bitmap)
    }

    fun removePhoto(uid : Int) {
        // pDialog is replaced on each call, including retries from the snackbar, and every
        // response path dismisses it.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_loading))

        // Tag used to cancel the request
        val cancelTag = "req_load_profile"

        val strReq = object : StringRequest(Method.POST, AppConfig.URL_USER_UPLOAD,
            Response.Listener { response ->
                pDialog.dismiss()
                try {
                    val jObj = JSONObject(response)
                    // Success is judged by the error flag alone; a reply without it throws
                    // JSONException and shows the removal error.
                    val error = jObj.getBoolean("error")

                    if (!error) {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_image_removed), Toast.LENGTH_LONG)
                        // Both stored names are cleared, so the next edit opens the cropper
                        // directly.
                        session.oldUserImg = ""
                        session.userImg = ""

                        val returnIntent = Intent()
                        // Tells the calling screen to drop its image, in place of the crop Uri
                        // sent after an upload.
                        returnIntent.putExtra("image_removed","true")
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    } else {
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_image_removed), Toast.LENGTH_LONG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_image_removed), Toast.LENGTH_LONG)
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, "profile Error: " + error.message)
                val errorMsg = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(this@FullProfileImageActivity, errorMsg, Snackbar.LENGTH_LONG,
                        "action",
                        applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                    // Retry repeats the whole removal with a new spinner, using the current
                    // session id.
                    session.userId?.let { this@FullProfileImageActivity.removePhoto(it) }
                })
                pDialog.dismiss()
            }) {

            /**
             * Form parameters of the removal request
             */
            override fun getParams(): Map<String, String?> {
                val params = HashMap<String, String?>()
                params["uid"] = uid.toString()
                params["post_type"] = "unset_user_image"
                // Names the image to remove from oldImageName, which a successful upload on this
                // screen has already updated.
                params["image_name"] = oldImageName
                params["user_unique_id"] = session.userUid

                return params
            }
        }

        // Adding request to request queue
        strReq.retryPolicy = DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Stops a cached reply from being reused for this state-changing POST.
        strReq.setShouldCache(false)
        // The tag lets queued removal requests be cancelled together through the shared queue.
        AppController.getInstance()?.addToRequestQueue(strReq as Request<Any>, cancelTag)
    }

}
