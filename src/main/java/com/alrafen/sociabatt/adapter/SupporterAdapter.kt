package com.alrafen.sociabatt.adapter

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
 * Rows of a user's top supporters, in the order the server ranks them. A tap opens the supporter's
 * profile.
 */
class SupporterAdapter(private val session: SessionManager, private val supporterList: MutableList<User>) :
        RecyclerView.Adapter<SupporterAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val supporter = supporterList[position]
        holder.name.text = User.getFullName(supporter)
        holder.username.text = supporter.username
        holder.image.setImageURI(Helper.getDefaultImage(""))
        if (supporter.avatarUrl != "") {
            holder.image.setImageURI(Uri.parse(supporter.avatarUrl))
        }
        holder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return supporterList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.user_img)
        val name: TextView = view.findViewById(R.id.user_name)
        val username: TextView = view.findViewById(R.id.user_username)

        init {
            view.setOnClickListener { v ->
                Helper.gotoUserProfileActivity(v, supporterList[v.tag as Int].id)
            }
        }
    }
}
