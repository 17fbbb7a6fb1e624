package com.alrafen.sociabatt.adapter

import android.content.Context
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Rows of the users the session user has blocked. A tap opens the user's profile, where the
 * unblock button is.
 */
class BlockedUsersAdapter(private val mContext: Context, private val session: SessionManager, usersList: MutableList<User>) :
        UserRowAdapter(usersList)
