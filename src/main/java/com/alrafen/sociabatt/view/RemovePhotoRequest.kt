/*
 * Builds a Volley string request asking the server to unset the user's image. Its form parameters
 * combine the uid given to the constructor with the old image name and unique id, which are read
 * from the activity's session when Volley calls getParams.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class RemovePhotoRequest(private val activity: EditUserProfileActivity, private val uid: Int,
                         method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            // Posting parameters to remove the user image
            put("uid", uid.toString())
            put("post_type", "unset_user_image")
            put("image_name", activity.session!!.getOldUserImg())
            put("user_unique_id", activity.session!!.getUserUid())
        }
    }
}
