package com.alrafen.sociabatt.utilities

import android.content.ActivityNotFoundException
import android.content.Intent
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

/**
 * Share sheet for callers that hold no activity; it starts from the application context.
 */
object Share {

    /**
     * Shares the text, followed by the image URL after a blank line when there is one. Nothing
     * happens when the application context is not set or no app can share.
     */
    fun onShare(text: String, imageUrl: String?) {
        val context = AppController.context ?: return
        val content = if (imageUrl.isNullOrEmpty()) text else "$text\n\n$imageUrl"

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, content)

        val chooser = Intent.createChooser(sendIntent, context.resources.getText(R.string.lbl_share_title_battle_msg))
        chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(chooser)
        } catch (ex: ActivityNotFoundException) {
        }
    }
}
