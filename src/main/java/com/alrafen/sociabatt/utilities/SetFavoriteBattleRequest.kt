/*
 * Volley string request that toggles a battle's favorite state. The flag tells whether the battle
 * is already a favorite, and the action name sent is chosen from it.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class SetFavoriteBattleRequest(private val isFavorite: Boolean,
                               private val battleId: String,
                               private val currentUserId: String,
                               private val context: Context,
                               method: Int,
                               url: String,
                               listener: Response.Listener<String>,
                               errorListener: Response.ErrorListener) : StringRequest(
    method,
    url,
    listener,
    errorListener
) {

    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // true means the battle is already a favorite, so the request removes it; false adds it.
        // For example, isFavorite=false sends post_type=add_favorite_battle.
        val postType: String = if(isFavorite){
            "remove_my_favorite_battle"
        }else{
            "add_favorite_battle"
        }
        params["post_type"] = postType
        params["bid"] = battleId
        params["uid"] = currentUserId
        return params
    }

}
