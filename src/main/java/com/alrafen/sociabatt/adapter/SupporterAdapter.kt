package com.alrafen.sociabatt.adapter

import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Rows of a user's top supporters, in the order the server ranks them. A tap opens the supporter's
 * profile.
 */
class SupporterAdapter(private val session: SessionManager, supporterList: MutableList<User>) :
        UserRowAdapter(supporterList)
