/*
 * Shows a chooser dialog when the first image is tapped and acts on the item picked from
 * R.array.image_chooser_options. Item 0 marks the activity's pending image request as the first
 * image and launches the CanHub cropper against the activity. Item 1 opens SearchImageWebActivity
 * with the whole edit form's state in extras, and any other position does nothing. The battle and
 * user ids come from NewBattleEditActivity's static fields.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

internal class FirstImageClickListener(private val activity: NewBattleEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        MaterialDialog.Builder(v.context).title(activity.applicationContext.resources.getString(R.string.lbl_choose_photo))
                .items(R.array.image_chooser_options)
                .itemsCallback { _, _, position, _ ->
                    if (position == 0) {
                        // Marks which slot the crop was started for; the second-image listener
                        // writes SECOND_IMAGE instead.
                        activity!!.REQUEST_IMAGE_CASE = "FIRST_IMAGE"
                        // The requested size here is 0 by 0, whereas the second image asks for 400
                        // by 400.
                        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                                .setActivityTitle("")
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setCropMenuCropButtonTitle("Done")
                                .setRequestedSize(0, 0).start(activity)

                        // Runs with false right after the cropper is started, not after it
                        // returns.
                        activity.checkValidation(false)
                    } else if (position == 1) {
                        val intent_first_image = Intent(AppController.context,
                                SearchImageWebActivity::class.java)
                        // This marker is the only extra whose key differs from the second-image
                        // listener's intent; its key and value are the same string.
                        intent_first_image.putExtra("FIRST_IMAGE_WEB_BATTLE_EDIT",
                                "FIRST_IMAGE_WEB_BATTLE_EDIT")
                        intent_first_image.putExtra("TITLE_BATTLE_EDIT",
                                activity.txtTitle!!.text.toString())
                        // Spinner positions, not the selected items, are sent as decimal strings.
                        intent_first_image.putExtra("TOPIC_BATTLE_EDIT",
                                activity.spBattleTopic!!.selectedItemPosition
                                        .toString() + "")
                        intent_first_image.putExtra("PERM_BATTLE_EDIT",
                                activity.spPerm!!.selectedItemPosition
                                        .toString() + "")
                        intent_first_image.putExtra("FIRST_IMAGE_NAME_BATTLE_EDIT",
                                activity!!.firstImageName)
                        intent_first_image.putExtra("FIRST_IMAGE_BITMAP_BATTLE_EDIT",
                                activity!!.firstImageBitmap)
                        // firstImageUri and, below, secondImageUri must be non-null even on this
                        // path, or the !! throws before the search screen starts.
                        intent_first_image.putExtra("FIRST_IMAGE_URI_BATTLE_EDIT",
                                activity!!.firstImageUri!!.toString() + "")
                        intent_first_image.putExtra("OLD_FIRST_IMAGE_NAME_BATTLE_EDIT",
                                activity!!.oldFirstImageName)
                        intent_first_image.putExtra("OLD_SECOND_IMAGE_NAME_BATTLE_EDIT",
                                activity!!.oldSecondImageName)

                        intent_first_image.putExtra("SECOND_IMAGE_NAME_BATTLE_EDIT",
                                activity!!.secondImageName)
                        intent_first_image.putExtra("SECOND_IMAGE_BITMAP_BATTLE_EDIT",
                                activity!!.secondImageBitmap)
                        intent_first_image.putExtra("SECOND_IMAGE_URI_BATTLE_EDIT",
                                activity!!.secondImageUri!!.toString() + "")
                        intent_first_image.putExtra("UserId",
                                NewBattleEditActivity.userid.toString() + "")
                        intent_first_image.putExtra("BattleUId", NewBattleEditActivity.battleuid)
                        intent_first_image.putExtra("Battleid",
                                NewBattleEditActivity.battleid.toString() + "")

                        intent_first_image.putExtra("UserUniqueId", NewBattleEditActivity.userUniqueId)
                        // Started from the activity, although the intent was built with the
                        // application context.
                        activity.startActivity(intent_first_image)
                    }
                }.show()
    }
}
