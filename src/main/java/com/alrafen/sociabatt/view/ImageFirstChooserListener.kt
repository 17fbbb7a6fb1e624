/*
 * Shows a titled list dialog when the view is clicked and hands the picked row to
 * FirstImageChoiceListener, which reaches the activity through this listener.
 */
package com.alrafen.sociabatt.view

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R

internal class ImageFirstChooserListener(val activity: NewCreateBattleActivity, private val imageSettingArr: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        MaterialDialog.Builder(activity)
                .title(activity.resources.getString(R.string.lbl_choose_photo))
                .items(imageSettingArr)
                .itemsCallback(FirstImageChoiceListener(this))
                .show()
    }


}
