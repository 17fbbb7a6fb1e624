package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Rows of the users who voted for one side of a battle. A tap opens the voter's profile.
 */
class VoteListAdapter(private val mContext: Context, private val session: SessionManager, private val voteList: MutableList<User>) :
        RecyclerView.Adapter<VoteListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val voter = voteList[position]
        holder.name.text = User.getFullName(voter)
        holder.username.text = voter.username
        holder.image.setImageURI(Helper.getDefaultImage(""))
        if (voter.avatarUrl != "") {
            holder.image.setImageURI(Uri.parse(voter.avatarUrl))
        }
        holder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return voteList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.user_img)
        val name: TextView = view.findViewById(R.id.user_name)
        val username: TextView = view.findViewById(R.id.user_username)

        init {
            view.setOnClickListener { v ->
                Helper.gotoUserProfileActivity(v, voteList[v.tag as Int].id)
            }
        }
    }
}
