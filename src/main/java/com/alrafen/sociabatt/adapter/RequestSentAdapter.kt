/*
 * Shows a searchable list of users to whom the session user has sent a request, with a search box
 * at adapter position 0 and user rows after it. requestList is the source data and filterItem is
 * what is shown; the header's SearchView sends each query through getFilter, which swaps in a new
 * filterItem and redraws. Rows are found through view tags that hold an index into filterItem, one
 * less than the adapter position. The cancel button calls VolleyHelper.followRequest and, on a
 * success reply, removes the row from filterItem and requestList.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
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
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

class RequestSentAdapter(
    private val mContext: Context,
    private val session: SessionManager,
    private val requestList: MutableList<User>?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Shared by all rows: onBindViewHolder and each cancel click overwrite it, so it holds the id
     * of whichever row touched it last.
     */
    var userId: Int? = null
    /**
     * Starts as the same list object as requestList, so a removal through either one shows in both
     * until a non-empty query assigns a fresh list.
     */
    var filterItem: MutableList<User>? = requestList
    /**
     * Holds what getObject returned for the row whose cancel was last clicked; replaced with a
     * fresh Any after a successful removal.
     */
    private var marker: Any? = Any()

    /**
     * viewType comes from getItemViewType, so position 0 gets the search layout and every other
     * position gets a request row; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_HEADER -> {
                val v1: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_item, parent, false)
                viewHolder = ItemViewHolder(v1)
            }
            TYPE_ITEM -> {
                val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.requests_sent_list, parent, false)
                viewHolder = MyViewHolder(v)
            }
            else -> throw RuntimeException("Could not inflate layout")
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position 0 is the search header, items start at 1
        val pos = position - 1
        // The header check comes after pos is computed, because pos would be -1 for the header and
        // must not be used to index filterItem.
        if (isHeader(position)) {
            return
        }
        if (holder is MyViewHolder) {
            // Tags store the filterItem index so the click listeners can find the row later; for
            // example, adapter position 3 is tagged 2.
            holder.name.text = filterItem?.get(pos)?.let { User.getFullName(it) }
            holder.name.tag = pos
            holder.username.text = filterItem?.get(pos)?.username
            holder.username.tag = pos

            holder.btnCancel.tag = pos
            holder.image.tag = pos

            // The default image is set first so a recycled view does not keep the last row's
            // avatar when this user has none.
            val uri = Helper.getDefaultImage("")

            holder.image.setImageURI(uri)

            // An empty avatarUrl skips this block and leaves the default image in place.
            if (filterItem?.get(pos) != null && filterItem?.get(pos)?.avatarUrl != "") {
                val mUri = Uri.parse(filterItem?.get(pos)?.avatarUrl)

                val roundingParams: RoundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setRoundAsCircle(true)
                val hierarchy = holder.image.hierarchy
                hierarchy.roundingParams = roundingParams

                holder.image.setImageURI(mUri)
            }

            userId = filterItem?.get(pos)?.id

            // The red cancel style is applied only to rows other than the session user whose
            // isFollowing value is "2".
            if (userId != session.userId) {
                // "2" marks a pending request
                if (filterItem?.get(pos)?.isFollowing == "2") {
                    holder.btnCancel.setBackgroundResource(R.drawable.button_red)
                    holder.btnCancel.text = mContext.resources.getString(R.string.lbl_cancel)
                }
            }
            holder.itemView.tag = pos
        } else if (holder is ItemViewHolder) {
            // The header's tag holds the raw adapter position, which is always 0 here.
            holder.itemSearch.tag = position
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) {
            TYPE_HEADER
        } else TYPE_ITEM
    }

    private fun isHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * One extra slot for the search header, so 4 users give 5 items; a null list gives 0, so even
     * the header is hidden.
     */
    override fun getItemCount(): Int {
        if (filterItem != null) {
            return filterItem!!.size + 1
        }
        return 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on the main thread after performFiltering, so the list is swapped
             * and redrawn there.
             */
            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
                @Suppress("UNCHECKED_CAST")
                filterItem = results.values as MutableList<User>?
                notifyDataSetChanged()
            }

            /**
             * An empty query gives back requestList itself, not a copy. Any other query keeps
             * users whose username, first name, last name or real full name contains the query,
             * ignoring case; for example, "an" matches the username "Danny".
             */
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                val charString: String = constraint.toString()
                val result: MutableList<User>?
                if (charString.isEmpty()) {
                    result = requestList
                } else {
                    val list: MutableList<User> = ArrayList()

                    if (requestList != null) {
                        for (row in requestList) {
                            if (row != null) {
                                if (row.username.lowercase(Locale.ROOT)
                                        .contains(charString.lowercase(Locale.ROOT))
                                    || row.firstName.lowercase(Locale.ROOT)
                                        .contains(charString.lowercase(Locale.ROOT))
                                    || row.lastName.lowercase(Locale.ROOT)
                                        .contains(charString.lowercase(Locale.ROOT))
                                    || row.realFullName.lowercase(Locale.ROOT)
                                        .contains(charString.lowercase(Locale.ROOT))
                                ) {
                                    list.add(row)
                                }
                            }
                        }
                    }
                    result = list
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = result
                return filterResults
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.follow_name)
        var username: TextView = itemView.findViewById(R.id.follow_username)

        var image: SimpleDraweeView = itemView.findViewById(R.id.follow_img)
        var btnCancel: Button = itemView.findViewById(R.id.btn_follow)

        init {
            AppController.getInstance()?.setTypeface(name)
            AppController.getInstance()?.setTypeface(username)

            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tag set in onBindViewHolder gives this row's index in filterItem.
                    val pos: Int = v!!.tag as Int
                    userId = filterItem?.get(pos)?.id
                    if (filterItem?.get(pos) != null) {
                        marker =
                            filterItem?.get(pos)?.getObject(filterItem?.get(pos)!!)
                    }
                    // The row and marker are captured now so the async callback acts on this click
                    // even if the shared fields or the list change while the request is pending.
                    val row = filterItem?.get(pos)
                    val rowMarker = marker

                    // Sends the session user's id, the target's id and "2", the same value binding
                    // uses for a pending request.
                    VolleyHelper.followRequest(
                        mContext,
                        session.userId.toString(),
                        userId.toString(),
                        2.toString(),
                        object :
                            VolleyCallback {
                            override fun onSuccess(result: String) {
                                try {
                                    val `object` = JSONObject(result)

                                    // check for error flag
                                    if (!`object`.getBoolean("error")) {
                                        // The row's index is looked up again because the list may
                                        // have changed during the request; one is added for the
                                        // header, so index 2 removes adapter position 3.
                                        val index = row?.let { filterItem?.indexOf(it) } ?: -1
                                        if (index >= 0) {
                                            filterItem?.removeAt(index)
                                            notifyItemRemoved(index + 1)
                                        }

                                        // Also removes the marker from the source list, so
                                        // clearing the search does not bring the row back.
                                        if (rowMarker != null) {
                                            requestList?.remove(rowMarker)
                                            notifyDataSetChanged()

                                            marker = Any()
                                        }

                                        notifyDataSetChanged()
                                    }
                                } catch (e: JSONException) {
                                    // A reply that is not valid JSON is only logged; the list
                                    // stays unchanged.
                                    e.printStackTrace()
                                }
                            }
                        })
                }
            })

            // Tapping a row opens that user's profile; this local userId shadows the adapter field
            // and leaves it untouched.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val pos = v!!.tag as Int

                    if (filterItem?.get(pos) != null) {
                        val userId = filterItem?.get(pos)?.id
                        if (userId != null) {
                            Helper.gotoUserProfileActivity(v, userId)
                        }
                    }
                }
            })
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemSearch: SearchView = itemView.findViewById<View>(R.id.search_people_follow) as SearchView

        init {

            // The box starts expanded but without focus, so it does not grab input when the header
            // is created.
            itemSearch.isIconified = false
            itemSearch.clearFocus()
            itemSearch.setIconifiedByDefault(false)

            itemSearch.queryHint = mContext.resources.getString(R.string.lbl_search_request_sent)

            itemSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Filtering runs on every keystroke, not just on submit; returning false leaves
                // any default handling to the SearchView.
                override fun onQueryTextChange(newText: String): Boolean {
                    filter.filter(newText)

                    return false
                }
            })
        }
    }
}
