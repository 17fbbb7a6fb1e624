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

/**
 * Rows of users on R.layout.item_user (picture, full name, username). A tap opens the user's
 * profile. The blocked users, search people, supporters and voters lists extend it.
 */
open class UserRowAdapter(private val usersList: MutableList<User>) :
        RecyclerView.Adapter<UserRowAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val user = usersList[position]
        holder.name.text = User.getFullName(user)
        holder.username.text = user.username
        // The placeholder is set first so a recycled row never keeps another user's picture.
        holder.image.setImageURI(Helper.getDefaultImage(""))
        if (user.avatarUrl != "") {
            holder.image.setImageURI(Uri.parse(user.avatarUrl))
        }
        holder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return usersList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.user_img)
        val name: TextView = view.findViewById(R.id.user_name)
        val username: TextView = view.findViewById(R.id.user_username)

        init {
            view.setOnClickListener { v ->
                Helper.gotoUserProfileActivity(v, usersList[v.tag as Int].id)
            }
        }
    }
}
