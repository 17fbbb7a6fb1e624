/*
 * Handles the row picked in the second-image chooser dialog: row 0 opens the crop screen over the
 * creation activity, row 1 opens the web image search, and any other row does nothing.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

internal class SecondImageChoiceListener(private val listener: ImageSecondChooserListener) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog, view: View, which: Int, text: CharSequence) {
        if (which ==0){
            // Marks the second image as pending on the activity; FirstImageChoiceListener writes
            // the same field, so whichever chooser ran last decides its value.
            listener.activity.REQUEST_IMAGE_CASE = "SECOND_IMAGE"
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setActivityTitle("")
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setCropMenuCropButtonTitle("Done")
                    .setRequestedSize(400,400)
                    .start(listener.activity!!)
        }
        else if (which == 1){
            //Open web
            val intent  = Intent(listener.activity.applicationContext, SearchImageWebActivity::class.java)
            // Key and value are the same string, tagging the web search as being for the second
            // image.
            intent.putExtra("SECOND_IMAGE_WEB","SECOND_IMAGE_WEB")
            listener.activity.startActivity(intent)
        }
    }


}
