/*
 * Volley string request that sends an edited battle, with the form body built in getParams when
 * Volley asks for it. The fields come from three places: the battleData map, the shared ids on
 * NewBattleEditActivity, and the activity's current statements and images. Each image slot is sent
 * only when its new name is not empty. The post_type edit_battle sets this request apart from the
 * read requests, which send other values.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.utilities.Helper
import java.util.HashMap

class BattleSaveRequest(private val activity: NewBattleEditActivity, private val battleData: Map<String, String> ,method: Int,
                        url: String ,listener: Response.Listener<String>,
                        errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // Post the Battle Data to the webservice
        params["battle_id"] = NewBattleEditActivity.battleid.toString() + ""
        // battleData must hold battleTitle, topic and permission; a missing key makes the !! throw
        // NullPointerException while the body is built.
        params["battle_title"] = Helper.encodeText(battleData["battleTitle"]!!)

        params["topic"] = battleData["topic"]!!
        params["permission"] = battleData["permission"]!!
        params["uid"] = NewBattleEditActivity.userid.toString() + ""
        params["user_unique_id"] = NewBattleEditActivity.userUniqueId!!

        // Adding Condition: To post First Statement only if provided
        activity.firstStatement?.let { Helper.encodeText(it) }?.let { params.put("firstStatement", it) }
        activity.secondStatement?.let { Helper.encodeText(it) }?.let { params.put("secondStatement", it) }

        if (activity!!.firstImageName != "") {// a new first image was chosen
            params["oldFirstImageName"] = activity!!.oldFirstImageName!!
            params["firstImageName"] = activity!!.firstImageName!!
            // When a slot is sent, its old name, new name and bitmap, already held as a string,
            // must all be non-null.
            params["firstImageBitmap"] = activity!!.firstImageBitmap!!
        }

        if (activity!!.secondImageName != "") {
            params["oldSecondImageName"] = activity!!.oldSecondImageName!!
            params["secondImageName"] = activity!!.secondImageName!!
            params["secondImageBitmap"] = activity!!.secondImageBitmap!!
        }
        params["pick_value"] = "1"
        params["post_type"] = "edit_battle"
        return params
    }
}
