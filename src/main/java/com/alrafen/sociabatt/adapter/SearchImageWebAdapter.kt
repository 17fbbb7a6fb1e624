/*
 * Shows web image results in a RecyclerView and, when a thumbnail is tapped, downloads that image,
 * saves it through ImageUtil and opens the cropper. onBindViewHolder loads each thumbnail from the
 * item's name as a URI and stores the adapter position in the view's tag. The click listener reads
 * that tag, checks the network, shows a spinner dialog and starts DownLoadImageTask. The task
 * decodes the bitmap on a background thread, then on the main thread dismisses the dialog, starts
 * cropping on mContext, which must be an AppCompatActivity, and saves a picture path to shared
 * preferences.
 */
package com.alrafen.sociabatt.adapter

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.ImageWeb
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.view.SearchImageWebActivity

import java.net.URL

class SearchImageWebAdapter( private val mContext: Context,private val imageWebs: List<ImageWeb>) : RecyclerView.Adapter<SearchImageWebAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        var thumbnail: ImageView
        var linearLayoutCards: LinearLayout = view.findViewById(R.id.card_view_linear_layout)

        init {
            thumbnail = view.findViewById(R.id.thumbnail)
            // This dialog is replaced by the spinner from ProgressDialogsUtils before any task is
            // created, so tasks never capture this one.
            pDialog = ProgressDialog(view.context)
            pDialog?.setCancelable(false)

            val animShake = AnimationUtils.loadAnimation(
                mContext,
                R.anim.shake
            )
            thumbnail.setOnClickListener {  view: View ->

                val pos = view.tag as Int
                if (Helper.isNetworkAvailable(mContext)) {
                    view.startAnimation(animShake)
                    // This disables clicks on the card layout only; the thumbnail's own listener
                    // stays active.
                    linearLayoutCards.isClickable = false
                    val url = imageWebs[pos].name
                    pDialog= ProgressDialogsUtils.showSpinnerProgressDialog(
                        view.context,
                        view.resources.getString(R.string.lbl_loading)
                    )
                    // The task copies pDialog when it is constructed, so the spinner assigned just
                    // above is the dialog it dismisses.
                    DownLoadImageTask().execute(url)

                } else {
                    Helper.showToast(
                        mContext,
                        mContext.resources.getString(R.string.network_failed),
                        Toast.LENGTH_LONG
                    )

                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_web_card, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The same name string serves as the thumbnail URI here and as the download URL on click.
        val myUri = Uri.parse(imageWebs[position].name)
        holder.thumbnail.setImageURI(myUri)
        holder.thumbnail.tag = position

    }

    override fun getItemCount(): Int {
        return imageWebs.size
    }


    companion object{

        /**
         * Mutable; onPostExecute sets it to SearchImageWebActivity.REQUEST_IMAGE just before the
         * crop activity starts.
         */
        var REQUEST_IMAGE_CASE = ""
        const val KEY_IMAGE_WEB_PATH = "KEY_IMAGE_WEB_PATH"
        const val KEYSHARED_IMAGE_WEB_PATH = "KEYSHARED_IMAGE_WEB_PATH"
    }


    inner class DownLoadImageTask : AsyncTask<String, Void, Bitmap?>() {
        private val dialog: ProgressDialog? = pDialog

        /**
         * Only params[0] is read. Any exception, such as a malformed URL or an I/O failure, leaves
         * bmp null, and decodeStream also returns null for data it cannot decode; onPostExecute
         * treats both cases as a search error. The use block closes the stream even when decoding
         * throws.
         */
        override fun doInBackground(vararg params: String): Bitmap? {
            var bmp: Bitmap? = null
            try {
                val url = URL(params[0])
                val `in` = url.openStream()
                bmp = `in`.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                dialog?.dismiss()
                e.printStackTrace()
            }

            return bmp
        }

        /**
         * Runs on the main thread after doInBackground. A null result only shows the
         * msg_search_error toast.
         */
        override fun onPostExecute(result: Bitmap?) {
            dialog?.dismiss()
            val uri: Uri?
            if (result != null){
                // If AppController.context is null, uri stays null, and the cropper and the file
                // name lookup below both receive null.
                uri = AppController.context?.let { ImageUtil.getImageUri(it, result) }
                REQUEST_IMAGE_CASE = SearchImageWebActivity.REQUEST_IMAGE
                CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setCropMenuCropButtonTitle("Done")
                    .setRequestedSize(0, 0)
                    .start(mContext as AppCompatActivity)

                val fileName: String? = uri?.let { AppController.context?.let { it1 -> ImageUtil.getFileName(it, it1) } }
                // For a file name of "img.jpg" this gives "/mnt/sdcard/Pictures/img.jpg". A null
                // fileName is rendered by the string template as the text "null".
                var ImageResult = "/mnt/sdcard/Pictures/$fileName"
                Helper.saveSharedPreference(
                    KEY_IMAGE_WEB_PATH,
                    ImageResult,
                    KEYSHARED_IMAGE_WEB_PATH
                )

            }
            else{

                Helper.showToast(
                    mContext,
                    mContext.resources.getString(R.string.msg_search_error),
                    Toast.LENGTH_LONG
                )

            }
        }
    }

    /**
     * One dialog field shared by every holder; each holder's init replaces it, so each download
     * task keeps its own reference to the dialog it dismisses.
     */
    private var pDialog:ProgressDialog? = null



}
