/*
 * Shows a searchable list of topics in a RecyclerView, with a search field as row 0 and one card
 * per topic after it; tapping a card's image or body flips that topic between selected and
 * unselected and posts the change to the server. filterItem holds the rows currently shown, so
 * adapter positions are filterItem indices plus one. Click handlers read the filterItem index kept
 * in each view's tag, set topicId and isFavorite, then call setFavorite, which queues a Volley
 * POST whose callbacks later update isFavorite or, on a network error, restore the topic's status
 * and redraw.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * The filtered lists hold the same Topic objects as topicList, so a status changed while a search
 * is active is also seen in the full list.
 */
class TopicsAdapter(
    mContext: Context,
    private val session: SessionManager,
    private val topicList: MutableList<Topic>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Used for the unselected background colour and the search hint text.
     */
    val mContext = mContext
    /**
     * Set by the click handlers just before setFavorite runs; setFavorite copies it at call time,
     * so a later click cannot change a request already built.
     */
    var topicId: Int? = null
    /**
     * Holds the clicked topic's status before the toggle; the server response callback may later
     * overwrite it with 1 or 0.
     */
    var isFavorite: Int = 0
    /**
     * Starts as the same list object as topicList and is replaced by the filter on every search
     * change.
     */
    var filterItem: MutableList<Topic> = topicList

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The view type comes from getItemViewType, so only 0 and 1 reach here; any other value
        // throws.
        return when(viewType) {
            TYPE_HEADER -> {
                val searchView = LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
                ItemViewHolder(searchView)
            }
            TYPE_ITEM -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.topic_card, parent, false)
                MyViewHolder(itemView)
            }
            else -> {
                throw RuntimeException("Could not inflate layout")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Shifts past the header: adapter position 3 shows filterItem[2]; for the header it is -1
        // but never used.
        val pos = position - 1
        if (isHeader(position)) {
            return
        }

        if (holder is MyViewHolder) {
            val topic = filterItem[pos]
            holder.title.text = topic.name

            // The tags hold the filterItem index, not the adapter position; the click listeners
            // read them back, and each rebind after filtering refreshes them.
            holder.title.tag = pos
            holder.thumbnail.tag = pos
            holder.cardView.tag = pos

            Uri.parse(topic.thumbnail).also {
                holder.thumbnail.setImageURI(it)
            }
            // Selected topics get a green background and a thumbnail path with "_selected"
            // inserted before ".png", so "a/art.png" becomes "a/art_selected.png".
            if (topic.status == 1) {
                holder.topicContainer.setBackgroundResource(R.drawable.bg_green)

                val thumbnailWithTag: StringBuilder? = topic.thumbnail?.let { StringBuilder(it) }
                thumbnailWithTag?.insert(thumbnailWithTag.indexOf(".png"), "_selected")
                holder.thumbnail.setImageURI(Uri.parse(thumbnailWithTag.toString()))
                holder.title.setTextColor(Color.parseColor("#ffffff"))
            } else {
                holder.thumbnail.setImageURI(Uri.parse(topic.thumbnail))
                holder.title.setTextColor(Color.parseColor("gray"))
                holder.topicContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.whiteDay_bgNight))
            }
        } else if (holder is ItemViewHolder) {
            // The header is tagged with its adapter position, always 0.
            holder.itemSearch.tag = position
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the search header, so an empty result still shows the search field.
        return filterItem.size + 1
    }

    /* The first row is the search header */
    fun isHeader(position: Int): Boolean {
        return position == 0
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            /**
             * An empty query returns topicList itself, restoring every topic; otherwise it keeps
             * the names that contain the query, ignoring case, so "ART" matches "Modern art".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                val filtered: MutableList<Topic> = if (charString.isEmpty()) {
                    topicList
                } else {
                    val filteredList: MutableList<Topic> = ArrayList()
                    for (row in topicList) {
                        if (row.name.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }

                val filterOptions = FilterResults()
                filterOptions.values = filtered
                return filterOptions
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // The whole list is redrawn because rows can appear, disappear and shift at once.
                filterItem = results.values as MutableList<Topic>
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        var title: TextView = itemView.findViewById(R.id.title)
        var cardView: CardView = itemView.findViewById(R.id.card_view)
        var topicContainer: RelativeLayout = itemView.findViewById(R.id.topic_container)

        init {
            // Applies the app's typeface to the title once per holder, not on every bind.
            AppController.instance?.setTypeface(title)

            // setFavorite returns isFavorite before its response can arrive, so the branch tests
            // the topic's status as it was: an unselected topic turns selected and a selected one
            // turns unselected.
            thumbnail.setOnClickListener { view ->
                val position = view.tag as Int
                topicId = filterItem[position].id
                isFavorite = filterItem[position].status
                isFavorite = setFavorite()

                if (isFavorite != 1) {
                    val thumbnailWithTag = StringBuilder(filterItem[position].thumbnail.toString())
                    thumbnailWithTag.insert(thumbnailWithTag.indexOf(".png"), "_selected")
                    val uri = Uri.parse(thumbnailWithTag.toString())

                    thumbnail.setImageURI(uri)
                    title.setTextColor(Color.parseColor("#ffffff"))
                    topicContainer.setBackgroundResource(R.drawable.bg_green)
                    // The new status is stored at once; if the request fails, the error callback
                    // in setFavorite puts the old value back.
                    filterItem[position].status = 1
                } else {
                    val uri = Uri.parse(filterItem[position].thumbnail)

                    thumbnail.setImageURI(uri)
                    title.setTextColor(Color.parseColor("gray"))
                    topicContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.whiteDay_bgNight))
                    filterItem[position].status = 0
                }
            }

            // The card body toggles the topic the same way as the thumbnail.
            cardView.setOnClickListener { view ->
                val position = view.tag as Int
                topicId = filterItem[position].id
                isFavorite = filterItem[position].status
                isFavorite = setFavorite()
                if (isFavorite != 1) {
                    val thumbnailWithTag: StringBuilder? = filterItem[position].thumbnail?.let { StringBuilder(it) }
                    thumbnailWithTag?.insert(thumbnailWithTag.indexOf(".png"), "_selected")
                    val uri = Uri.parse(thumbnailWithTag.toString())

                    thumbnail.setImageURI(uri)
                    title.setTextColor(Color.parseColor("#ffffff"))
                    topicContainer.setBackgroundResource(R.drawable.bg_green)
                    filterItem[position].status = 1
                } else {
                    val uri = Uri.parse(filterItem[position].thumbnail)

                    thumbnail.setImageURI(uri)
                    title.setTextColor(Color.parseColor("gray"))
                    topicContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.whiteDay_bgNight))
                    filterItem[position].status = 0
                }
            }
        }
    }

    inner class ItemViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        var itemSearch: SearchView = itemView.findViewById(R.id.search_people_follow)

        init {
            // Shows the field expanded and without focus, so it is ready to type in without
            // already holding focus.
            itemSearch.isIconified = false
            itemSearch.clearFocus()
            itemSearch.setIconifiedByDefault(false)
            itemSearch.queryHint = mContext.resources.getString(R.string.lbl_search_topic)
            itemSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves the submit to the SearchView's default handling;
                // filtering already happens on every change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each keystroke runs the filter again, and publishResults then replaces
                    // filterItem.
                    filter.filter(newText)
                    return false
                }
            })
        }
    }

    /**
     * Queues a POST that sets or clears one topic as a favourite for the session user. On success
     * with "error" false, the "case" field sets isFavorite to 1 or 0; with "error" true, the
     * server's error_msg is shown; bad JSON is only printed. On a network error, the topic with
     * reqTopicId gets back its status from before the click and the list is redrawn.
     */
    fun setFavorite(): Int {
        val reqTopicId = topicId
        val reqFavorite = isFavorite
        val strRequest = object : StringRequest(
            Request.Method.POST, AppConfig.URL_TOPICS,
            { response ->
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")

                    // checking for error
                    if (!error) {
                        val topicObj = jObj.getJSONObject("topic")
                        if (topicObj.getString("case") == "favorite") {
                            isFavorite = 1
                        }
                        if (topicObj.getString("case") == "unfavorite") {
                            isFavorite = 0
                        }
                    } else {
                        val errorMsg = jObj.getString("error_msg")
                        Helper.showToast(AppController.context, errorMsg, Toast.LENGTH_LONG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, { error ->
                // The change was not saved: the topic is shown as it was, with the reason.
                filterItem.firstOrNull { it.id == reqTopicId }?.status = reqFavorite
                notifyDataSetChanged()
                Helper.showToast(AppController.context, Helper.volleyHandlerErrors(error), Toast.LENGTH_LONG)
            }
        ) {
            // Uses topicId and isFavorite as they stood when setFavorite was called.
            // The status sent is the opposite of isFavorite: 1 sends "0", anything else sends "1".
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "set_unset_favorite"
                params["uid"] = session.userId.toString()
                params["topic_id"] = reqTopicId.toString()
                if (reqFavorite == 1) {
                    params["status"] = "0"
                } else {
                    params["status"] = "1"
                }
                return params
            }
        }

        // Turns off caching so a repeated identical POST is still sent to the server.
        strRequest.setShouldCache(false)
        // Adds the request to the shared Volley queue under the "req_favorite" tag.
        AppController.instance?.addToRequestQueue(strRequest, "req_favorite")

        // The request is still pending here, so this is the value the caller set before the call.
        return isFavorite
    }

    companion object {
        private const val TAG = "TopicsAdapter"
        /**
         * These match what getItemViewType returns: 0 for the header row and 1 for every topic
         * card.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
