/*
 * Volley request that fetches one battle for editing. getParams posts the shared userid as uid,
 * the battleId given to the constructor as battle_id, and post_type read_edit_single_battle.
 */
package com.alrafen.sociabatt.view

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class SingleBattleReadRequest(private val activity: NewBattleEditActivity,
                              private val battleId: Int, private val context: Context?, method: Int,
                              url: String, listener: Response.Listener<String>,
                              errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // Posting params for reading the battle to edit
        params["uid"] = NewBattleEditActivity.userid.toString()
        // The id comes from the constructor, not from NewBattleEditActivity.battleid as in the
        // save request.
        params["battle_id"] = battleId.toString() + ""
        params["post_type"] = "read_edit_single_battle"
        return params
    }
}
