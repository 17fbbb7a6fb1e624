package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the profile of the user listed in a follower/following row.
 */
internal class ItemClickListener(private val holder: FollowAdapter.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        // The row's tag holds the index into filterItem, set when the row was bound.
        val pos = v.tag as Int
        Helper.gotoUserProfileActivity(v, holder.adapter.filterItem[pos].id)
    }
}
