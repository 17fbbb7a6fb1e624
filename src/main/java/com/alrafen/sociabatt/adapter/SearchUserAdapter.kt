package com.alrafen.sociabatt.adapter

import com.alrafen.sociabatt.model.User

/**
 * Rows of the People tab of the search results. A tap opens the user's profile.
 */
class SearchUserAdapter(userList: MutableList<User>) :
        UserRowAdapter(userList)
