/*
 * Volley string request for the set_unset_brag_status action. It sends the session user id, the
 * battle id, and whether the call saves or reads. The response side is handled by
 * SetGetBragStatusResponseListener.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.model.Battle

import java.util.HashMap

class SetGetBragStatusRequest(
    private val session: SessionManager?,
    private val battle: Battle,
    private val isSave: Boolean,
    private val view: View,
    private val activity: AppCompatActivity?,
    private val isOwner: Boolean,
    private val winningBattle: Boolean,
    private val context: Context?,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    method,
    url,
    listener,
    errorListener
) {

    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // session must be non-null by the time Volley asks for the body, or the !! throws.
        params["user_id"] = session!!.userId.toString()
        params["battle_id"] = battle.battleId.toString()
        // The Boolean is sent as the text true or false.
        params["is_save"] = isSave.toString() //set_brag - true, get_brag - false
        if(isSave){
            // This field is added only when saving, and always with an empty value.
            params["brag_count"] = ""
        }
        params["post_type"] = "set_unset_brag_status"
        return params
    }

}
