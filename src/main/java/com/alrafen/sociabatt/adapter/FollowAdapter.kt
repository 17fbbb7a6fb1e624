/*
 * Shows a searchable list of users with a search box as the first row and one row per user after
 * it. Adapter positions are shifted by one for the header, so every user row stores its list index
 * in view tags, and the click handlers read those tags back. Search text goes through the
 * adapter's Filter, which swaps the displayed list `filterItem` while `items` keeps the full set.
 * The remove button opens a confirmation dialog, calls the server and, when the reply has no
 * error, drops the user from both lists.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * `currentUserId` is the owner of the list being shown. It is compared with the session user to
 * decide whether rows may be removed.
 */
class FollowAdapter(val mContext: Context, val session: SessionManager, private val items: MutableList<User>, private val currentUserId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Holds the status code sent with the most recent remove request. It is written only inside
     * the confirmation dialog's positive callback.
     */
    private var friendStatus = 0
    /**
     * Shared by every row and overwritten on each bind and each remove click, so it only holds the
     * id of the row touched last.
     */
    var userId: Int? = null
    private var FullName = ""
    /**
     * Used as a flag in the remove callback: `items` is trimmed only while this is non-null, and
     * it is reset to a fresh object afterwards.
     */
    var `object`: Any? = Any()
    /**
     * Starts as the same list object as `items`, not a copy. An empty search query also reassigns
     * it to `items`.
     */
    var filterItem = items
    /**
     * The view type comes from `getItemViewType`, so position 0 gets the search layout and every
     * other position gets a user row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                val mViewItem = LayoutInflater.from(parent.context).inflate(R.layout.follow_list, parent, false)
                MyViewHolder(mViewItem)
            }
            TYPE_HEADER -> {
                val mViewSearch = LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
                ItemViewHolder(mViewSearch)
            }
            else -> {
                throw RuntimeException("Could not inflate layout")
            }
        }
    }

    /**
     * Subtracting one converts the adapter position into an index in `filterItem`. For example,
     * adapter position 3 maps to the fourth user, at index 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val newPosition = position - 1
        if (isHeader(position)) {
            return
        }
        if (holder is MyViewHolder) {
            val item = filterItem[newPosition]
            val viewHolder = holder
            viewHolder.name.text = User.getFullName(item)
            // Each clickable view stores the list index so its listeners can find the user without
            // holding a reference to it.
            viewHolder.name.tag = newPosition
            viewHolder.username.text = item.username
            viewHolder.username.tag = newPosition
            viewHolder.btnRemove.tag = newPosition
            viewHolder.dotRemove.tag = newPosition
            viewHolder.btnFollow.tag = newPosition
            viewHolder.image.tag = newPosition

            //get Default image
            val uri = Helper.getDefaultImage("")
            // The default image is set first because holders are recycled. A user with no avatar
            // would otherwise show the previous row's picture.
            viewHolder.image.setImageURI(uri)
            // Only a non-empty avatar URL replaces the default, and that image is drawn as a
            // circle.
            if (item.avatarUrl != "") {
                val avatar = Uri.parse(item.avatarUrl)
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.roundAsCircle = true
                viewHolder.image.hierarchy.roundingParams = roundingParams
                viewHolder.image.setImageURI(avatar)
            }

            //id of the listed user
            userId = filterItem[newPosition].id

            //Remove Functionality
            if (mContext.javaClass.simpleName == "FollowersActivity") {
                // Remove controls appear only when the host activity's class is named
                // FollowersActivity and the list belongs to the signed-in user. In every other
                // case they are hidden.
                if (currentUserId == session.userId.toString()) {
                    viewHolder.btnRemove.visibility = View.VISIBLE
                    viewHolder.dotRemove.visibility = View.VISIBLE
                } else {
                    viewHolder.btnRemove.visibility = View.GONE
                    viewHolder.dotRemove.visibility = View.GONE
                }
            } else {
                viewHolder.btnRemove.visibility = View.GONE
                viewHolder.dotRemove.visibility = View.GONE
            }
            // No follow button is shown on the signed-in user's own row.
            if (userId != session.userId) {
                // The `isFollowing` string selects the button state: "1" shows unfollow, "2" shows
                // requested, and any other value shows follow.
                if (filterItem[newPosition].isFollowing == "1") {
                    viewHolder.btnFollow.setBackgroundResource(R.drawable.button_bordered)
                    viewHolder.btnFollow.setTextColor(Color.parseColor("#c2c2c2"))
                    viewHolder.btnFollow.text = mContext.resources.getString(R.string.lbl_unfollow)
                } else if (filterItem[newPosition].isFollowing == "2") {
                    viewHolder.btnFollow.setBackgroundResource(R.drawable.button_red)
                    viewHolder.btnFollow.text = mContext.resources.getString(R.string.lbl_requested)
                } else {
                    viewHolder.btnFollow.setBackgroundResource(R.drawable.button_primary)
                    viewHolder.btnFollow.setTextColor(Color.parseColor("#ffffff"))
                    viewHolder.btnFollow.text = mContext.resources.getString(R.string.lbl_follow)
                }
                viewHolder.btnFollow.visibility = View.VISIBLE
            } else viewHolder.btnFollow.visibility = View.GONE
            holder.itemView.tag = newPosition
        } else if (holder is ItemViewHolder) {
            // The header's tag keeps the raw adapter position, which is always 0.
            holder.itemSearch.tag = position
        }
    }

    override fun getItemCount(): Int {
        // The extra one counts the search header, so an empty list still shows one row.
        return filterItem.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                // An empty query returns the full `items` list itself rather than a filtered copy.
                val filtered: MutableList<User> = if (charString.isEmpty()) {
                    items
                } else {
                    val filterList: MutableList<User> = ArrayList()
                    for (row in items) {
                        // A user matches when the lowercased query appears anywhere in the
                        // username, first name, last name or full name. For example, "ann" matches
                        // a first name of "Joanne".
                        if (row.username.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))
                                || row.firstName.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))
                                || row.lastName.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))
                                || row.realFullName.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                            filterList.add(row)
                        }
                    }
                    filterList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                // The filtered list replaces the displayed list, and every row is rebound.
                filterItem = filterResults.values as MutableList<User>
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gives the row's click listeners access to the adapter that owns this holder.
         */
        val adapter: FollowAdapter get() = this@FollowAdapter
        var name: TextView
        var username: TextView
        var image: SimpleDraweeView
        var btnFollow: Button
        var dotRemove: TextView
        var btnRemove: TextView

        init {
            name = view.findViewById(R.id.follow_name)
            username = view.findViewById(R.id.follow_username)
            image = view.findViewById<View>(R.id.follow_img) as SimpleDraweeView
            btnFollow = view.findViewById(R.id.btn_follow)
            dotRemove = view.findViewById(R.id.dotremv)
            btnRemove = view.findViewById(R.id.btn_remove)
            AppController.instance?.setTypeface(name)
            AppController.instance?.setTypeface(username)
            btnRemove.setOnClickListener { view: View ->
                val position = view.tag as Int
                // The user and id are captured now because the dialog and the network reply arrive
                // later, after the bound position may have changed.
                val user = filterItem[position]
                userId = filterItem[position].id
                val removeUserId = userId
                `object` = filterItem[position].getObject(filterItem[position])
                FullName = filterItem[position].realFullName
                MaterialDialog.Builder(mContext)
                        .content(mContext.resources.getString(R.string.msg_remove) + " " + FullName + "?")
                        .positiveText(mContext.resources.getString(R.string.lbl_yes))
                        .negativeText(mContext.resources.getString(R.string.lbl_cancel))
                        .onPositive { _: MaterialDialog, _: DialogAction ->
                            friendStatus = if (filterItem[position].isFollowing != "1" && filterItem[position].isFollowing != "null" && filterItem[position].isFollowing != "") {
                                2
                            } else {
                                1
                            }
                            // The request carries the signed-in user's id, the id of the user
                            // being removed and the status code.
                            VolleyHelper.removeFollowers(mContext, session.userId.toString(), removeUserId.toString(),
                                    friendStatus.toString(), object : VolleyCallback {
                                override fun onSuccess(result: String) {
                                    try {
                                        val jsonObject = JSONObject(result)
                                        if (!jsonObject.getBoolean("error")) {
                                            // The user is looked up again by equality because the
                                            // displayed list may have been filtered since the
                                            // click.
                                            val index = filterItem.indexOf(user)
                                            if (index >= 0) {
                                                filterItem.removeAt(index)
                                                // One is added to the index to skip the header when
                                                // notifying the change.
                                                notifyItemRemoved(index + 1)
                                            }
                                            // The full list is updated too, so the removed user
                                            // stays gone after the search is cleared.
                                            if (`object` != null) {
                                                items.remove(user)
                                                notifyDataSetChanged()
                                                `object` = Any()
                                            }
                                            notifyDataSetChanged()
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                        }.show()
            }
            // Follow and row clicks are handled by separate listener classes that receive this
            // holder.
            btnFollow.setOnClickListener(FollowClickListener(this))
            itemView.setOnClickListener(ItemClickListener(this))
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemSearch: SearchView

        init {
            itemSearch = itemView.findViewById(R.id.search_people_follow)
            // The search box is expanded but not focused when the header is created.
            itemSearch.isIconified = false
            itemSearch.clearFocus()
            itemSearch.setIconifiedByDefault(false)
            // The hint depends on the simple class name of the host activity. Any other activity
            // keeps the layout's hint.
            if (mContext.javaClass.simpleName == "FollowingActivity") {
                itemSearch.queryHint = mContext.getString(R.string.lbl_search_following)
            }
            if (mContext.javaClass.simpleName == "FollowersActivity") {
                itemSearch.queryHint = mContext.resources.getString(R.string.lbl_search_followers)
            }
            itemSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    // Each keystroke runs the filter. Returning false leaves the SearchView's
                    // default handling in place.
                    filter.filter(s)
                    return false
                }
            })
        }
    }

    private fun isHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * These values must match `getItemViewType`, since any other type makes `onCreateViewHolder`
     * throw.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

}
