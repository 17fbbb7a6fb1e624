/*
 * Mirrors the first-image listener for the second image: a tap shows a chooser dialog whose items
 * come from R.array.image_chooser_options. Item 0 marks the pending request as SECOND_IMAGE and
 * starts the CanHub cropper with guidelines on, a rectangular crop and a requested size of 400 by
 * 400. Item 1 opens SearchImageWebActivity with the title, spinner positions, both images' names,
 * bitmaps and URIs, the old names and the shared user and battle ids. Any other position leaves
 * the form untouched.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

/**
 * Class for click event of second image in the activity
 */

internal class SecondImageClickListener(private val activity: NewBattleEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        MaterialDialog.Builder(v.context).title(activity.applicationContext.resources.getString(R.string.lbl_choose_photo))
                .items(R.array.image_chooser_options)
                .itemsCallback { _, _, position, _ ->
                    if (position == 0) {
                        // Set before the cropper starts so the activity records which slot the
                        // crop belongs to; the first-image listener writes FIRST_IMAGE.
                        activity!!.REQUEST_IMAGE_CASE = "SECOND_IMAGE"
                        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                                .setActivityTitle("")
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setCropMenuCropButtonTitle("Done")
                                .setRequestedSize(400, 400).start(activity)

                        // Called with false as soon as the cropper is launched, before any crop
                        // result exists.
                        activity.checkValidation(false)
                    } else if (position == 1) {
                        val intent_second_image = Intent(AppController.context,
                                SearchImageWebActivity::class.java)
                        // Only this marker key differs from the first-image listener's extras; the
                        // rest of the intent is built the same way.
                        intent_second_image.putExtra(
                                "SECOND_IMAGE_WEB_BATTLE_EDIT",
                                "SECOND_IMAGE_WEB_BATTLE_EDIT")
                        intent_second_image.putExtra("TITLE_BATTLE_EDIT",
                                activity.txtTitle!!.text.toString())
                        // Sends the spinners' selected positions as strings rather than their
                        // items.
                        intent_second_image.putExtra("TOPIC_BATTLE_EDIT",
                                activity.spBattleTopic!!.selectedItemPosition
                                        .toString() + "")
                        intent_second_image.putExtra("PERM_BATTLE_EDIT",
                                activity.spPerm!!.selectedItemPosition
                                        .toString() + "")
                        // The first image's state is passed along too, so the search screen
                        // receives both slots.
                        intent_second_image.putExtra("FIRST_IMAGE_NAME_BATTLE_EDIT",
                                activity!!.firstImageName)
                        intent_second_image.putExtra("FIRST_IMAGE_BITMAP_BATTLE_EDIT",
                                activity!!.firstImageBitmap)
                        intent_second_image.putExtra("FIRST_IMAGE_URI_BATTLE_EDIT",
                                activity!!.firstImageUri!!.toString() + "")
                        intent_second_image
                                .putExtra("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT",
                                        activity!!.oldFirstImageName)
                        intent_second_image
                                .putExtra("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT",
                                        activity!!.oldSecondImageName)

                        intent_second_image
                                .putExtra("SECOND_IMAGE_NAME_BATTLE_EDIT",
                                        activity!!.secondImageName)
                        intent_second_image
                                .putExtra("SECOND_IMAGE_BITMAP_BATTLE_EDIT",
                                        activity!!.secondImageBitmap)
                        // Both URIs are dereferenced with !!, so a null URI in either slot throws
                        // before the search screen opens.
                        intent_second_image.putExtra("SECOND_IMAGE_URI_BATTLE_EDIT",
                                activity!!.secondImageUri!!.toString() + "")
                        intent_second_image.putExtra("UserId",
                                NewBattleEditActivity.userid.toString()
                                        + "")
                        intent_second_image.putExtra("BattleUId",
                                NewBattleEditActivity.battleuid)
                        intent_second_image.putExtra("Battleid",
                                NewBattleEditActivity.battleid.toString() + "")

                        intent_second_image.putExtra("UserUniqueId",
                                NewBattleEditActivity.userUniqueId)

                        activity.startActivity(intent_second_image)
                    }
                }.show()
    }
}
