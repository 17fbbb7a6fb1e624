// Replacement for the image cropper's start/result API, which the served cropper (4.5.0-4.7.0) no longer has:
// CropImage.activity(uri?) collects the options and start(activity) opens CropImageActivity (this package) for
// request code 203; getActivityResult() reads back the ActivityResult it returns (uri of the cropped JPEG in
// the cache dir, or the error with result code 204).
package com.canhub.cropper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    const val PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201

    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    internal const val EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES"
    internal const val EXTRA_CROP_SHAPE = "CROP_IMAGE_EXTRA_CROP_SHAPE"
    internal const val EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE"
    internal const val EXTRA_BUTTON_TITLE = "CROP_IMAGE_EXTRA_BUTTON_TITLE"
    internal const val EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH"
    internal const val EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT"

    /** Options for cropping [uri]; with no uri the crop screen first lets the user pick an image. */
    @JvmStatic
    @JvmOverloads
    fun activity(uri: Uri? = null): ActivityBuilder = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult? {
        if (data == null) return null
        data.setExtrasClassLoader(ActivityResult::class.java.classLoader)
        @Suppress("DEPRECATION")
        return data.getParcelableExtra(EXTRA_RESULT)
    }

    /** True when [uri] is a content uri this app cannot open without the storage permission it lacks. */
    @JvmStatic
    fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return false
        if (uri.scheme != "content") return false
        return try {
            context.contentResolver.openInputStream(uri)?.close()
            false
        } catch (e: Exception) {
            true
        }
    }

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var guidelines = CropImageView.Guidelines.ON
        private var cropShape = CropImageView.CropShape.RECTANGLE
        private var activityTitle: CharSequence? = null
        private var cropButtonTitle: CharSequence? = null
        private var requestedWidth = 0
        private var requestedHeight = 0

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = apply { this.guidelines = guidelines }

        fun setCropShape(cropShape: CropImageView.CropShape): ActivityBuilder = apply { this.cropShape = cropShape }

        fun setActivityTitle(activityTitle: CharSequence): ActivityBuilder = apply { this.activityTitle = activityTitle }

        fun setCropMenuCropButtonTitle(title: CharSequence): ActivityBuilder = apply { this.cropButtonTitle = title }

        /** Output size in pixels; 0 x 0 keeps the crop at the picture's own size. */
        fun setRequestedSize(reqWidth: Int, reqHeight: Int): ActivityBuilder = apply {
            requestedWidth = reqWidth
            requestedHeight = reqHeight
        }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_GUIDELINES, guidelines)
                .putExtra(EXTRA_CROP_SHAPE, cropShape)
                .putExtra(EXTRA_TITLE, activityTitle)
                .putExtra(EXTRA_BUTTON_TITLE, cropButtonTitle)
                .putExtra(EXTRA_WIDTH, requestedWidth)
                .putExtra(EXTRA_HEIGHT, requestedHeight)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /** What the crop screen returns: the cropped image's uri, or the error. Both uri/getUri() and error/getError() are used by the app. */
    class ActivityResult(uri: Uri?, error: Exception?) : Parcelable {

        @get:JvmName("uriValue")
        val uri: Uri? = uri

        @get:JvmName("errorValue")
        val error: Exception? = error

        fun getUri(): Uri? = uri

        fun getError(): Exception? = error

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(uri, flags)
            dest.writeSerializable(error)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ActivityResult> = object : Parcelable.Creator<ActivityResult> {
                @Suppress("DEPRECATION")
                override fun createFromParcel(source: Parcel): ActivityResult = ActivityResult(
                    source.readParcelable(Uri::class.java.classLoader),
                    source.readSerializable() as Exception?
                )

                override fun newArray(size: Int): Array<ActivityResult?> = arrayOfNulls(size)
            }
        }
    }
}
