/*
 * Displays a user's favorite topics in a RecyclerView, with a search box as a fixed first row, and
 * filters them by name as the query changes. The owner can remove a topic by tapping its
 * thumbnail. Adapter positions are the list index plus one. The thumbnail's tag carries the list
 * index from binding to the click handler. filterItem is the list actually shown, while topicList
 * holds the full set that every search starts from. A removal updates the lists locally at once
 * and sends a POST request whose reply is shown as a snackbar or toast.
 */
package com.alrafen.sociabatt.adapter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import com.google.android.material.snackbar.Snackbar
import java.util.ArrayList
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * userId is the owner of the shown list; comparing it with the session user decides whether a tap
 * opens a battle page or removes the favorite.
 */
class FavoriteTopicsAdapter(mContext: Context, session: SessionManager, topicList: MutableList<Topic>, userId: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Starts as the same list object as topicList, so changes to one show in the other until a
     * search publishes a new list; an empty query sets it back to topicList itself.
     */
    private var filterItem: MutableList<Topic> = topicList
    private val session: SessionManager
    private val mContext: Context
    private val topicList: MutableList<Topic>
    /**
     * Holds the tapped topic between the lookup and its removal from topicList; a fresh Any() is
     * the value meaning nothing is selected.
     */
    var selectedObject: Any? = Any() //the object that has clicked on it (current favorite topic)
    private val userId: String

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView
        var thumbnail: ImageView

        init {
            title = view.findViewById<View>(R.id.title) as TextView
            thumbnail = view.findViewById<View>(R.id.thumbnail) as ImageView
            AppController.getInstance()?.setTypeface(title)
            thumbnail.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // make item able to be clicked and use its data
                    val position = view.tag as Int
                    if (filterItem[position] != null) {
                        // get the object that has clicked on it (current favorite topic)
                        selectedObject = filterItem[position].getObject(filterItem[position])
                    }
                    if (userId != session.userId.toString()) { //if this isn't the favorite topics of the logged in user - open the battle page by selected topic
                        Helper.gotoBattleByTopicActivity(view, filterItem[position].id.toString())
                    } else { //remove topic of from favorite list
                        // The server request runs asynchronously, so the row is removed locally
                        // before any reply arrives and is not put back if the request fails.
                        removeFavoriteTopic(filterItem[position].id)
                        filterItem.removeAt(position)
                        // Adds one to turn the list index back into the adapter position, since
                        // row 0 is the search header.
                        notifyItemRemoved(position + 1)
                        if (selectedObject != null) {
                            topicList.remove(selectedObject)
                            notifyDataSetChanged()
                            selectedObject = Any()
                        }
                        notifyDataSetChanged()
                    }
                }
            })
        }
    }

    inner class ItemViewHolder : RecyclerView.ViewHolder {
        var itemSearch: SearchView

        constructor(itemView: View) : super(itemView) {
            // search field in the header row
            itemSearch = itemView.findViewById<View>(R.id.search_people_follow) as SearchView
            // Expanding the view and then clearing focus leaves the search field open without it
            // holding input focus when the row is created.
            itemSearch.setIconified(false)
            itemSearch.clearFocus()
            itemSearch.setIconifiedByDefault(false)
            itemSearch.setQueryHint(mContext.resources.getString(R.string.lbl_search_favorite_topic))
            itemSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                override fun onQueryTextChange(newText: String?): Boolean {
                    filter.filter(newText)
                    return false
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // view type is to identify where to render the item in the UI
        when (viewType) {
            TYPE_HEADER -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_item, parent, false)
                viewHolder = ItemViewHolder(itemView)
            }
            TYPE_ITEM -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.topic_card, parent, false)
                viewHolder = MyViewHolder(itemView)
            }
            else -> throw RuntimeException("Could not inflate layout")
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Computed before the header check; at position 0 it would be -1, but the method returns
        // first.
        val topicID = position - 1
        // shift by one for the header row
        if (isHeader(position)) {
            return
        }
        if (holder is MyViewHolder) {
            val myViewHolder = holder
            val topic = filterItem[topicID]
            // Stores the list index for the click listener, which reads it back from view.tag.
            myViewHolder.thumbnail.tag = topicID
            if (topic != null) {
                myViewHolder.title.text = topic.name
            }
            myViewHolder.thumbnail.setImageURI(Uri.parse(topic?.thumbnail))
        } else if (holder is ItemViewHolder) {
            holder.itemSearch.tag = position
        }
    }

    fun isHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * Only position 0 is the header, so with three topics, positions 1 to 3 map to indices 0 to 2
     * of filterItem.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // One extra row for the search header, so an empty list still shows the search box.
        return filterItem.size + 1
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter runs this off the main thread and then calls publishResults on the
             * main thread with the result.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                val filterResults = FilterResults()
                if (charString.length == 0) {
                    filterResults.values = topicList
                } else {
                    val filteredList: MutableList<Topic> = ArrayList()
                    for (topic in topicList) {
                        // name match condition. this might differ depending on your requirement
                        // here we are looking for name match
                        if (topic != null && topic.name.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                            filteredList.add(topic)
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // Replaces the shown list with whatever performFiltering produced, while topicList
                // keeps the full set.
                filterItem = results.values as MutableList<Topic>
                notifyDataSetChanged()
            }
        }
    }

    fun removeFavoriteTopic(topic_id: Int) {
        // Tag for the request queue
        val tag_string_req = "req_remove_favorite_topic"
        // Sends a POST to AppConfig.URL_TOPICS; the form body comes from getParams below.
        val strReq: StringRequest = object : StringRequest(Request.Method.POST,
            AppConfig.URL_TOPICS,
            object : Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    try {
                        val jObj = JSONObject(response)
                        // The reply must be JSON with a boolean "error" field; a missing field
                        // throws JSONException, which is only printed, so the user then sees no
                        // message.
                        val error = jObj.getBoolean("error")
                        val msg: String
                        // Check for error node in json
                        msg = if (!error) {
                            AppController.getContext()?.resources
                                ?.getString(R.string.msg_fav_topic_removed).toString()
                        } else {
                            AppController.getContext()?.resources
                                ?.getString(R.string.msg_error_occurred).toString()
                        }
                        // mContext must be an Activity here, or the cast throws
                        // ClassCastException.
                        Helper.showSnackBar(
                            mContext as Activity, msg, Snackbar.LENGTH_LONG, "normal",
                            AppController.getContext()?.resources?.getString(R.string.lbl_retry)
                        ) { }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    // Builds a readable message from the Volley error through Helper and shows it
                    // as a long toast.
                    val errorMessage = Helper.volleyHandlerErrors(error!!)
                    Helper.showToast(mContext, errorMessage, Toast.LENGTH_LONG)
                }
            }) {
            override fun getParams(): MutableMap<String, String> {
                // Posting parameters
                val params: MutableMap<String, String> = HashMap()
                // The server picks the action from post_type, and the topic id and the session
                // user's id identify which favorite to drop.
                params["post_type"] = "remove_favorite_topic"
                params["tid"] = topic_id.toString()
                params["uid"] = session.userId.toString()
                return params
            }
        }
        // Disables response caching so each removal is sent to the server.
        strReq.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
    }

    companion object {
        private const val TAG = "FavoriteTopicsAdapter"
        /**
         * These values are returned by getItemViewType and matched in onCreateViewHolder to choose
         * the layout.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Copies the constructor arguments into the private fields; filterItem was already set from
     * topicList in its own initializer.
     */
    init {
        this@FavoriteTopicsAdapter.mContext = mContext
        this@FavoriteTopicsAdapter.session = session
        this@FavoriteTopicsAdapter.topicList = topicList
        this@FavoriteTopicsAdapter.userId = userId
    }
}
