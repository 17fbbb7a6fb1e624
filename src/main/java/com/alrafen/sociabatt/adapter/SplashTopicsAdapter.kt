/*
 * Shows the topics between a header and a footer and lets the user mark each topic as a favourite.
 * onCreateViewHolder and getItemViewType choose one of three holders by adapter position, and
 * onBindViewHolder paints topic cells from filterItem, storing each topic's list index as a tag on
 * its views. The thumbnail and card listeners read that tag, copy the topic's id and status into
 * topicId and isFavorite, and call setFavorite to post the change. They then flip the cell and the
 * topic's status straight away, without waiting for the reply. If the request fails, its error
 * listener puts the old status back and rebinds every cell.
 */
package com.alrafen.sociabatt.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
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

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.MainActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * Header occupies adapter position 0 and the footer sits at position filterItem.size + 1; topic cells
 * map to filterItem index position - 1.
 */
class SplashTopicsAdapter(val mContext : Context,private val session: SessionManager, private val topicList: List<Topic>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * This starts as the same list object as topicList, so status changes made through it show in
     * the caller's Topic objects too. Every position and index calculation reads this list.
     */
    private var filterItem: List<Topic>  = topicList
    /**
     * topicId and isFavorite are written by a click listener just before it calls setFavorite,
     * which reads them. The response listener also writes isFavorite once the server answers.
     */
    private var topicId : Int? = null
    private var isFavorite = 0

    companion object {
        /**
         * getItemViewType returns these values and onCreateViewHolder routes on them, so they only
         * need to differ from one another.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_FOOTER = 2
        private const val TAG = "SplashTopicsAdapter"
    }

    /**
     * getItemViewType yields only the three constants, so the else branch is reached only if those
     * two methods stop agreeing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_HEADER -> {
                val headerView =
                    LayoutInflater.from(parent.context).inflate(R.layout.splash_topic_header, parent, false)
                return HeaderViewHolder(headerView)


            }
            TYPE_ITEM -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.splash_topic_card, parent, false)
                return MyViewHolder(itemView)
            }
            TYPE_FOOTER -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.splash_topic_footer, parent, false)
                return FooterViewHolder(itemView)

            }
            else -> throw RuntimeException("Could not inflate layout")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Position 0 is the header, so items are shifted by one
        val position1 = position -1

        // Header and footer need no per-position data. Their click handling is set once, in their
        // holders' init blocks.
        if (isHeader(position)) {

        } else {
            if (isFooter(position)) {


            } else {
                if (holder is MyViewHolder) {
                    val topic = filterItem[position1]
                    holder.title.text = topic.name
                    // The filterItem index, not the adapter position, is stored on these views so
                    // the MyViewHolder listeners can find the topic. For example, adapter position
                    // 2 stores tag 1.
                    holder.title.tag = position1
                    holder.thumbnail.tag = position1
                    holder.cardView.tag = position1

                    val uri: Uri = Uri.parse(topic.thumbnail)
                    holder.thumbnail.setImageURI(uri);

                    // Status 1 means selected and any other value gets the plain look. Both
                    // branches set the image, title colour and background, because a recycled
                    // holder may still carry the other look.
                    if(topic.status == 1) {

                        holder.topicContainer.setBackgroundResource(R.drawable.bg_green);

                        // Selected topics use the "_selected" variant of the thumbnail
                        val appThumbnail = topic.thumbnail?.let { it1 -> StringBuilder(it1) }

                        // The suffix goes just before the first ".png", so "topics/music.png"
                        // becomes "topics/music_selected.png".
                        appThumbnail?.insert(appThumbnail.indexOf(".png"), "_selected")

                        holder.thumbnail.setImageURI(Uri.parse(appThumbnail.toString()))
                        holder.title.setTextColor(Color.parseColor("#ffffff"))

                    }else{

                        holder.thumbnail.setImageURI(Uri.parse(topic.thumbnail))
                        holder.title.setTextColor(Color.parseColor("gray"))
                        holder.topicContainer.setBackgroundColor(ContextCompat.getColor(mContext,R.color.whiteDay_bgNight));
                    }

                } else {

                    if (holder is HeaderViewHolder) {
                        holder.lblSkip.tag = position

                    } else {
                        if (holder is FooterViewHolder) {

                        }
                    }
                }
            }
        }


    }

    /**
     * With 3 topics the count is 5: position 0 is the header, 4 is the footer, and 1 to 3 show
     * filterItem indices 0 to 2.
     */
    override fun getItemViewType(position: Int): Int {

        return when {
            isHeader(position) -> TYPE_HEADER
            isFooter(position) -> TYPE_FOOTER
            else -> TYPE_ITEM
        }

    }

    fun isHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * With an empty filterItem, isFooter(1) is true and getItemCount is 2, so only the header and
     * footer appear.
     */
    fun isFooter(position: Int): Boolean {
        return position == filterItem.size + 1
    }

    /**
     * Two extra slots beyond filterItem.size: the header and the footer.
     */
    override fun getItemCount(): Int {
        return filterItem.size + 2
    }

    override fun getFilter(): Filter {
        return TODO("Not yet implemented")
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblSkip: TextView = itemView.findViewById(R.id.lbl_skip)

        init {
            AppController.instance?.setTypeface(lblSkip)

            // Skip opens MainActivity and finishes the current screen. mContext has to be an
            // Activity here because it is cast to one.
            lblSkip.setOnClickListener {
                val intent = Intent(mContext, MainActivity::class.java)
                mContext.startActivity(intent)
                (mContext as Activity).finish()
            }

        }

    }

    inner class FooterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var btnContinue: TextView = itemView.findViewById(R.id.btn_contine)

        init {
            AppController.instance?.setTypeface(btnContinue)


            // This works the same as Skip. Favourites were already posted one at a time as cells
            // were tapped, so nothing is sent here.
            btnContinue.setOnClickListener {

                val intent = Intent(mContext, MainActivity::class.java)
                mContext.startActivity(intent)
                (mContext as Activity).finish()
            }
        }

    }

    /**
     * The thumbnail and the card carry the same toggle logic, so a tap on either one changes the
     * same topic.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView= view.findViewById(R.id.title)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        var cardView: CardView = view.findViewById(R.id.card_view)
        var topicContainer: RelativeLayout = view.findViewById(R.id.topic_container)

        init {
            AppController.instance?.setTypeface(title)



            thumbnail.setOnClickListener {
                // The tag is the filterItem index written in onBindViewHolder, so the cell must
                // have been bound before it is tapped.
                val position: Int = it.tag as Int
                topicId = filterItem[position].id
                isFavorite = filterItem[position].status
                // setFavorite queues the request and returns isFavorite as it is before any reply,
                // which is the status just read. A topic at 0 therefore gets the selected look and
                // a topic at 1 the plain one, while the request asks the server for the opposite.
                isFavorite = setFavorite()
                if (isFavorite != 1) {


                    var appThumbnail = StringBuilder(filterItem[position].thumbnail.toString())

                    appThumbnail?.insert(appThumbnail.indexOf(".png"), "_selected")

                    thumbnail.setImageURI(Uri.parse(appThumbnail.toString()))

                    title.setTextColor(Color.parseColor("#ffffff"))

                    topicContainer.setBackgroundResource(R.drawable.bg_green);

                    // Saving the new status on the Topic makes a later rebind draw the same look.
                    filterItem[position].status = 1
                } else {
                    thumbnail.setImageURI(Uri.parse(filterItem[position].thumbnail))
                    title.setTextColor(Color.parseColor("gray"))
                    topicContainer.setBackgroundColor(ContextCompat.getColor(mContext,R.color.whiteDay_bgNight));
                    filterItem[position].status = 0

                }
            }
            cardView.setOnClickListener {
                val position: Int = it.tag as Int
                topicId = filterItem[position].id
                // This follows the same flow as the thumbnail listener, except that it builds the
                // thumbnail string only when it is non-null.
                isFavorite = filterItem[position].status
                isFavorite = setFavorite()
                if (isFavorite != 1) {

                    var appThumbnail = filterItem[position].thumbnail?.let { it1 -> StringBuilder(it1) }

                    appThumbnail?.insert(appThumbnail.indexOf(".png"), "_selected")

                    thumbnail.setImageURI(Uri.parse(appThumbnail.toString()))

                    title.setTextColor(Color.parseColor("#ffffff"))

                    topicContainer.setBackgroundResource(R.drawable.bg_green);

                    filterItem[position].status = 1
                } else {
                    thumbnail.setImageURI(Uri.parse(filterItem[position].thumbnail))
                    title.setTextColor(Color.parseColor("gray"))
                    topicContainer.setBackgroundColor(ContextCompat.getColor(mContext,R.color.whiteDay_bgNight));

                    filterItem[position].status = 0
                }
            }


        }


    }

    /**
     * Posts a toggle for the topic in topicId and returns isFavorite unchanged. Volley runs the
     * request on its queue, and the listeners fire later, after this method has returned.
     */
    internal fun setFavorite(): Int {
        // These copies are taken now so that a later tap, which overwrites topicId and isFavorite,
        // cannot change what this request sends or what its error path restores.
        val reqTopicId = topicId
        val reqFavorite = isFavorite

        val strRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
            Response.Listener { response ->
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")

                    // On success, the reply's "case" value updates only isFavorite, because the
                    // cell and the Topic were already changed by the click listener. A JSON parse
                    // failure is only logged and leaves the local change in place.
                    if (!error) {
                        val user = jObj.getJSONObject("topic")
                        if (user.getString("case") == "favorite")
                            isFavorite = 1
                        if (user.getString("case") == "unfavorite")
                            isFavorite = 0
                    } else {
                        val errorMsg = jObj.getString("error_msg")
                        Helper.showToast(AppController.context, errorMsg, Toast.LENGTH_LONG)
                    }
                } catch (e: JSONException) {
                    // JSON error
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                // The change was not saved: the topic is shown as it was, with the reason.
                filterItem.firstOrNull { it.id == reqTopicId }?.status = reqFavorite
                // The whole list is rebound because this listener does not track the failed
                // topic's adapter position.
                notifyDataSetChanged()
                Helper.showToast(AppController.context, Helper.volleyHandlerErrors(error), Toast.LENGTH_LONG)
            })
        {

            override fun getParams(): Map<String, String> {
                // Posting parameters to topics url
                val params = HashMap<String, String>()
                params["post_type"] = "set_unset_favorite"
                params["uid"] = session.userId.toString()
                params["topic_id"] = reqTopicId.toString()
                // The status sent is the opposite of the status before the tap: a topic at 1 sends
                // "0", and any other value sends "1".
                if (reqFavorite == 1)
                    params["status"] = "0"
                else
                    params["status"] = "1"
                return params
            }

        }
        // Adding request to request queue
        strRequest.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strRequest, "req_favorite")
        return isFavorite
    }
}
