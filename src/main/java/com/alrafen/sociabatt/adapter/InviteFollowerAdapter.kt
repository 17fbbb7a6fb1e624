/*
 * Binds followers to invite rows: each bind writes the name, username and avatar, shows one of two
 * buttons by the invited status, and tags both the row and the invite button with the position.
 * Taps resolve that tag against filterItem, so filterItem must still hold the list that was bound
 * when a tap comes in. The holder hands itself to InviteClickListener, which reaches this adapter
 * through holder.adapter. The dialog is kept only so that a row tap can dismiss it before the
 * profile opens.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Followers of the battle owner in the invite sheet. Each row offers Invite, or shows Invited when
 * the follower was already invited; InviteClickListener sends the invitation. A tap on the row
 * closes the sheet and opens the follower's profile.
 */
class InviteFollowerAdapter(val mContext: Context, val session: SessionManager?, battleId: Int,
                            followers: MutableList<User>, var userId: Int, val battleTitle: String,
                            private val dialog: BottomSheetDialog) :
        RecyclerView.Adapter<InviteFollowerAdapter.MyViewHolder>() {

    /**
     * Sent as a form value, so it is kept as text.
     */
    val battleId: String = battleId.toString()
    /**
     * Nullable: getItemCount reads null as an empty list, but bind and the row tap dereference it
     * with !!, so it must be non-null whenever rows exist.
     */
    var filterItem: MutableList<User>? = followers

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_invite_follower, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val follower = filterItem!![position]
        holder.name.text = User.getFullName(follower)
        holder.username.text = follower.username
        // The default avatar is set first so that a recycled row never keeps the previous
        // follower's picture when avatarUrl is empty.
        holder.image.setImageURI(Helper.getDefaultImage(""))
        if (follower.avatarUrl != "") {
            holder.image.setImageURI(Uri.parse(follower.avatarUrl))
        }
        // "1" marks a follower already invited to this battle.
        if (follower.getIsInvited_Status() == "1") {
            // INVISIBLE rather than GONE keeps the hidden button's space, so both states lay out
            // the same.
            holder.btnSentFollower?.visibility = View.VISIBLE
            holder.btnInviteFollower?.visibility = View.INVISIBLE
        } else {
            holder.btnSentFollower?.visibility = View.INVISIBLE
            holder.btnInviteFollower?.visibility = View.VISIBLE
        }
        // The positions stored here are what the row tap and InviteClickListener read back to find
        // the follower.
        holder.itemView.tag = position
        holder.btnInviteFollower?.tag = position
    }

    override fun getItemCount(): Int {
        return filterItem?.size ?: 0
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Exposes the enclosing adapter to listeners that only receive the holder.
         */
        val adapter: InviteFollowerAdapter get() = this@InviteFollowerAdapter
        val image: SimpleDraweeView = view.findViewById(R.id.invite_img)
        val name: TextView = view.findViewById(R.id.invite_name)
        val username: TextView = view.findViewById(R.id.invite_username)
        var btnInviteFollower: View? = view.findViewById(R.id.btn_invite_follower)
        var btnSentFollower: View? = view.findViewById(R.id.btn_sent_follower)

        init {
            // Listeners are attached once per holder; the follower is found from the tag at tap
            // time, so they stay correct after rebinding.
            btnInviteFollower?.setOnClickListener(InviteClickListener(this))
            view.setOnClickListener { v ->
                dialog.dismiss()
                Helper.gotoUserProfileActivity(v, filterItem!![v.tag as Int].id)
            }
        }
    }
}
