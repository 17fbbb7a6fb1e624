/*
 * Shows suggested users and lets each row follow or unfollow through the server. getView picks the
 * layout from mode and onCreateViewHolder inflates it for every row, so both layouts must contain
 * the same view ids. Bind paints the follow button from user.isFollowing and tags the row and the
 * button with the position. The button's listener turns that status into the value sent to
 * followRequest; on an answer without error it updates isFollowing from the returned case and
 * rebinds only that row. clear empties the same list the caller passed in.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.SuggestedPeopleInterface
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * People suggested to follow. mode "profile" shows them as small cards in the profile's horizontal
 * strip, any other mode ("suggest_people") as full rows. A tap opens the profile; the button
 * follows, cancels a pending request or unfollows.
 */
class SuggestedPeopleAdapter(private val mContext: Context, private val session: SessionManager,
                             private val peopleList: MutableList<User>, private val mode: String) :
        RecyclerView.Adapter<SuggestedPeopleAdapter.MyViewHolder>(), SuggestedPeopleInterface {

    /**
     * The row layout of the current mode.
     */
    override fun getView(): Int {
        return if (mode == "profile") R.layout.item_suggested_people_card else R.layout.item_suggested_people
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // There is one view type: the layout depends on the adapter's mode, never on the item.
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(getView(), parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val user = peopleList[position]
        holder.name.text = User.getFullName(user)
        holder.username.text = user.username
        // The default image is set first so that a recycled row does not keep the previous user's
        // picture when avatarUrl is empty.
        holder.image.setImageURI(Helper.getDefaultImage(""))
        if (user.avatarUrl != "") {
            holder.image.setImageURI(Uri.parse(user.avatarUrl))
        }
        // "1" following, "2" requested, anything else ("null" as loaded) not followed yet.
        when (user.isFollowing) {
            "1" -> {
                // Already following: a muted bordered button whose label offers unfollow.
                holder.btnFollow.setBackgroundResource(R.drawable.button_bordered)
                holder.btnFollow.setTextColor(Color.parseColor("#c2c2c2"))
                holder.btnFollow.text = mContext.resources.getString(R.string.lbl_unfollow)
            }
            "2" -> {
                // A follow request is pending: a red button labelled as requested.
                holder.btnFollow.setBackgroundResource(R.drawable.button_red)
                holder.btnFollow.setTextColor(Color.parseColor("#ffffff"))
                holder.btnFollow.text = mContext.resources.getString(R.string.lbl_requested)
            }
            else -> {
                // Not followed: the primary button offering follow.
                holder.btnFollow.setBackgroundResource(R.drawable.button_primary)
                holder.btnFollow.setTextColor(Color.parseColor("#ffffff"))
                holder.btnFollow.text = mContext.resources.getString(R.string.lbl_follow)
            }
        }
        // Both tags hold the position that the row and button listeners read back into peopleList.
        holder.itemView.tag = position
        holder.btnFollow.tag = position
    }

    override fun getItemCount(): Int {
        return peopleList.size
    }

    /**
     * Empties the list before a refresh fills it again.
     */
    fun clear() {
        peopleList.clear()
        // The whole list changed, so every row is redrawn.
        notifyDataSetChanged()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.suggested_img)
        val name: TextView = view.findViewById(R.id.suggested_name)
        val username: TextView = view.findViewById(R.id.suggested_username)
        /**
         * Must exist in both layouts, since either one can be inflated.
         */
        val btnFollow: Button = view.findViewById(R.id.suggested_btn_follow)

        init {
            // The row tap only navigates and sends nothing to the server.
            view.setOnClickListener { v ->
                Helper.gotoUserProfileActivity(v, peopleList[v.tag as Int].id)
            }
            btnFollow.setOnClickListener { v ->
                val pos = v.tag as Int
                val user = peopleList[pos]
                // Same status values as the profile's follow button: 1 follow, 2 cancel a pending
                // request, 0 unfollow.
                val friendStatus = when (user.isFollowing) {
                    "1" -> "0"
                    "2" -> "2"
                    else -> "1"
                }
                // The button keeps its current look until the answer arrives. Example: isFollowing
                // "null" sends "1"; a "requested" answer sets "2" and the row rebinds red; a
                // second tap then sends "2", and an "unrequested" answer sets "null" again.
                VolleyHelper.followRequest(mContext, session.userId.toString(), user.id.toString(), friendStatus, object : VolleyCallback {
                    override fun onSuccess(result: String) {
                        try {
                            val obj = JSONObject(result)
                            // When error is true, neither the status nor the button changes.
                            if (!obj.getBoolean("error")) {
                                // A case not listed leaves isFollowing as it was, but the row is
                                // still rebound.
                                when (obj.getJSONObject("user").getString("case")) {
                                    "followed" -> user.isFollowing = "1"
                                    "requested" -> user.isFollowing = "2"
                                    "unfollowed", "unrequested" -> user.isFollowing = "null"
                                }
                                // Rebinds only this position, which repaints the button from the
                                // new status.
                                notifyItemChanged(pos)
                            }
                        } catch (e: JSONException) {
                            // A malformed answer is only logged, and the button keeps its old
                            // state.
                            e.printStackTrace()
                        }
                    }
                })
            }
        }
    }
}
