/*
 * Shows pending follow requests as a list where each row can be approved, declined or tapped to
 * open that user's profile. Binding writes the row position into each clickable view's tag, and
 * the listeners, attached once per holder, read that tag at click time to find the current user.
 * Approving sends a request through VolleyHelper; on an "approved" reply the user's id goes into
 * approvedIds, the list redraws and a push notification goes to the follower. Declining removes
 * the user from followRequestsList and redraws, so the list and approvedIds are the state shared
 * by binding and the callbacks.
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
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * followRequestsList is mutated in place by the decline callback, so the caller's list loses
 * declined users too; a null list renders as an empty adapter.
 */
class FollowerRequestsAdapter(
        private val mContext: Context,
        private val session: SessionManager,
        private val followRequestsList: MutableList<User>?
) : RecyclerView.Adapter<FollowerRequestsAdapter.MyViewHolder>() {
    /**
     * Overwritten on every bind with the bound row's id and on every approve or decline click with
     * the clicked row's id, so it holds whichever happened last.
     */
    var userId: Int?=null
    /** Ids of the rows approved here; bind draws each row's approve state from it. */
    private val approvedIds = HashSet<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : MyViewHolder {
        val vg = LayoutInflater.from(parent.context).inflate(R.layout.follower_requests_list, parent, false)
        return MyViewHolder(vg)
    }

    /**
     * Every row is fully reset here, because recycled holders still carry the text, image and
     * button state of the row they showed before.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        followRequestsList?.get(position)?.let {
            holder.name.text = User.getFullName(it)
            holder.username.text = it.username
        }

        // Tags are refreshed on each bind, so listeners created once in init always resolve the
        // holder's current position rather than the one it was created for.
        holder.username.tag = position
        holder.name.tag = position
        holder.btnApprove.tag = position
        holder.btnDecline.tag = position
        holder.image.tag = position
        // The default image is set first so that a row whose avatarUrl is empty does not keep the
        // avatar of a previously bound user.
        val imageUri:Uri = Helper.getDefaultImage("")
        holder.image.setImageURI(imageUri)
        // Only a non-empty URL replaces the default and switches the drawee to circular rounding.
        if (followRequestsList?.get(position)?.avatarUrl != "") {
            val imageUriFromUrl = Uri.parse(followRequestsList?.get(position)?.avatarUrl)
            val roundingParams:RoundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.roundAsCircle = true
            val hierarchy: GenericDraweeHierarchy = holder.image.hierarchy
            hierarchy.roundingParams = roundingParams
            holder.image.setImageURI(imageUriFromUrl)
        }
        if (followRequestsList != null) {
            userId = followRequestsList.get(position)?.id
        }
        holder.itemView.tag = position
        holder.userInfo.tag = position
        // For example, after id 42 is approved, the row for 42 gets the approved label, a bordered
        // background, grey text, a disabled button and a hidden decline button; every other row is
        // set back to the primary style, so no recycled view keeps the approved look.
        val approved = followRequestsList?.get(position)?.id in approvedIds
        holder.btnApprove.text = mContext.resources.getString(if (approved) R.string.lbl_approved else R.string.la_approve)
        holder.btnApprove.setBackgroundResource(if (approved) R.drawable.button_bordered else R.drawable.button_primary)
        holder.btnApprove.setTextColor(if (approved) Color.parseColor("#c2c2c2") else Color.WHITE)
        holder.btnApprove.isEnabled = !approved
        holder.btnDecline.visibility = if (approved) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so onBindViewHolder is never called with it.
        return followRequestsList?.size ?: 0
    }
    /**
     * Declared inner so its listeners can reach the adapter's list, session, approvedIds and
     * notifyDataSetChanged.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.follow_name) as TextView
        var username: TextView = view.findViewById(R.id.follow_username) as TextView
        var image: SimpleDraweeView = view.findViewById(R.id.follow_img) as SimpleDraweeView
        var btnApprove: Button = view.findViewById(R.id.btn_approve) as Button
        var btnDecline: Button = view.findViewById(R.id.btn_decline) as Button
        var userInfo: ConstraintLayout = view.findViewById(R.id.linear_user_info) as ConstraintLayout

        init {

            AppController.getInstance()?.setTypeface(name)
            AppController.getInstance()?.setTypeface(username)

            // Opens the profile of the user at the tapped row's current position.
            userInfo.setOnClickListener { view ->
                val pos = view.tag as Int
                followRequestsList?.get(pos)?.let {
                    val userId2 = it.id
                    Helper.gotoUserProfileActivity(view, userId2)
                }
            }

            // The requester is captured at click time, so the response callback acts on that user
            // even if the list changes before the reply arrives.
            btnApprove.setOnClickListener { view -> val pos = view.tag as Int
                val requester = followRequestsList?.get(pos)
                userId = if (followRequestsList != null && followRequestsList[pos] != null) {
                    followRequestsList[pos]?.id
                } else {
                    null
                }
                // Sends the signed-in user's id and the requester's id as strings, with
                // REQUEST_APPROVE selecting the action.
                VolleyHelper.approveDeclineFollowers(mContext, Integer.toString(session.userId),
                        followRequestsList?.get(pos)?.id.toString(),
                        AppConfig.REQUEST_APPROVE, object : VolleyCallback {
                    override fun onSuccess(result: String) {
                        try {
                            val jsonObject = JSONObject(result)

                            val error = jsonObject.getBoolean("error")
                            if (!error) {
                                val user = jsonObject.getJSONObject("user")
                                // Only the "approved" case changes state; any other case value
                                // shows the generic error toast.
                                when (user.getString("case")) {
                                    "approved" -> {
                                        // The id is recorded before the redraw so that
                                        // onBindViewHolder draws the approved state for this row.
                                        requester?.let { approvedIds.add(it.id) }
                                        notifyDataSetChanged()
                                        requester?.setIsFollowing("1")

                                        /**
                                         * Sending notification
                                         */
                                        val title = mContext.resources.getString(R.string.app_name)
                                        // The notification goes to the follower id returned by the
                                        // server, not to an id read from the local list.
                                        val userId2 = user.getString("follower_id")
                                        val message = session.fullName + " " + mContext.resources.getString(R.string.lbl_approve_to_follow)
                                        // A JSON fragment without braces, carrying the follow
                                        // activity and the signed-in user's id as itemId.
                                        val data = "\"activity\": \"follow\"," + "\"itemId\": \"" + session.userId + "\""
                                        val imageUrl = Helper.getCurrentUserImageProfilePath(session)
                                        // getInt throws if is_push is absent; the row is already
                                        // marked approved by then, so such a reply updates the UI
                                        // but sends no notification.
                                        val isPush = user.getInt("is_push")
                                        NotificationHelper.sendPushNotification(userId2, title, message, "approved", "approved", imageUrl, data, isPush
                                        )
                                    }
                                    else -> Helper.showToast(mContext, mContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                                }
                            } else {
                                Helper.showToast(mContext, mContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                            }

                        } catch (e: JSONException) {
                            // A malformed reply is only logged: no toast is shown and nothing
                            // after the failing read runs.
                            e.printStackTrace()
                        }
                    }
                })
            }

            // Decline mirrors approve but sends REQUEST_DECLINE and, on success, drops the user
            // instead of marking them.
            btnDecline.setOnClickListener { view ->
                val pos = view.tag as Int
                val requester = followRequestsList?.get(pos)
                userId = if (followRequestsList != null && followRequestsList[pos] != null) {
                    followRequestsList[pos]?.id
                } else {
                    null
                }
                VolleyHelper.approveDeclineFollowers(mContext, Integer.toString(session.userId),
                        followRequestsList?.get(pos)?.id.toString(),
                        AppConfig.REQUEST_DECLINE,
                        object : VolleyCallback {
                            override fun onSuccess(result: String) {
                                try {
                                    val jsonObject = JSONObject(result)
                                    // A reply with error true leaves the row in place and shows
                                    // the generic error toast.
                                    val error = jsonObject.getBoolean("error")
                                    if (!error) {
                                        // Removes the user captured at click time, then redraws the
                                        // whole list so every row's tag is rebound to its new
                                        // index.
                                        followRequestsList?.remove(requester)
                                        notifyDataSetChanged()
                                    } else {
                                        Helper.showToast(mContext, mContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                                    }

                                } catch (e: JSONException) {
                                    // As with approve, a reply that fails to parse is only logged
                                    // and the list is left unchanged.
                                    e.printStackTrace()
                                }

                            }
                        }
                )
            }
        }
    }

}
