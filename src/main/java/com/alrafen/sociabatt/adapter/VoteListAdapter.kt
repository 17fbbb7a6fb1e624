package com.alrafen.sociabatt.adapter

import android.content.Context
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Rows of the users who voted for one side of a battle. A tap opens the voter's profile.
 */
class VoteListAdapter(private val mContext: Context, private val session: SessionManager, voteList: MutableList<User>) :
        UserRowAdapter(voteList)
