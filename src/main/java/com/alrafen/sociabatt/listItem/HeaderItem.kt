/*
 * A section-header row for a list. It reports the header type and maps a numeric date bucket to a
 * localized label. The label is read from the app's resources through AppController.context.
 */
package com.alrafen.sociabatt.listItem

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

class HeaderItem(
        private val dateType: Int) : ListItem() {

    override val type: Int
        get() = ListItem.TYPE_HEADER

    /**
     * Codes 1 to 6 each pick a label, and any other code, such as 0 or 7, yields an empty string;
     * AppController.context must be set, or the !! throws.
     */
    val date: String
        get() = when (dateType) {
            1 -> AppController.context!!.getResources().getString(R.string.lbl_new)
            2 -> AppController.context!!.getResources().getString(R.string.lbl_today)
            3 -> AppController.context!!.getResources().getString(R.string.lbl_yesterday)
            4 -> AppController.context!!.getResources().getString(R.string.lbl_this_week)
            5 -> AppController.context!!.getResources().getString(R.string.lbl_this_month)
            6 -> AppController.context!!.getResources().getString(R.string.lbl_earlier)
            else -> ""
        }
}
