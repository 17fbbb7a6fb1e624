/*
 * Handles a tap on an invite button in a follower-list row. It first swaps the row's invite button
 * for the sent marker. It then reads the row's User from the adapter's filtered list and posts an
 * invitation to the server with Volley. On success it marks the user invited and sends them a push
 * notification. If the server sets the error flag, it marks them not invited and shows a limit
 * toast. On a network failure it shows a snackbar. Shared state comes from holder.adapter:
 * filterItem, session, battleId, battleTitle and userId.
 */
package com.alrafen.sociabatt.adapter

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class InviteClickListener(private val holder: InviteFollowerAdapter.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {

        // The row shows the sent state at once, before any reply arrives; the callbacks below
        // change only the User's invited status, not these two views.
        holder.btnSentFollower!!.visibility = View.VISIBLE
        holder.btnInviteFollower!!.visibility = View.INVISIBLE
        // The tag must be an Int index into filterItem, or the cast throws; the callback reuses
        // pos, so that index must still be valid when the reply comes.
        val pos = v.tag as Int
        // The request params and the response handler use the id taken here, so a quick tap on
        // another row cannot change whom this request invites.
        holder.adapter.userId = (holder.adapter.filterItem!![pos] as User).id
        val userId = holder.adapter.userId

        val stringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_BATTLES,
                Response.Listener { response ->
                    try {
                        val obj = JSONObject(response)
                        // check for error flag
                        if (obj.getBoolean("error") == false) {
                            (holder.adapter.filterItem!![pos] as User).setIsInvited_Status("1")
                            Toast.makeText(holder.adapter.mContext, holder.adapter.mContext.resources.getString(R.string.lbl_invitation_sent_toast), Toast.LENGTH_LONG).show()
                            // Push notification to the invited user
                            val title = holder.adapter.mContext.resources.getString(R.string.app_name)
                            val text = holder.adapter.session!!.fullName + " " + holder.adapter.mContext.resources.getString(R.string.msg_inviting) + " " + holder.adapter.battleTitle
                            // Builds JSON members without surrounding braces; battleId 42 gives
                            // "activity": "invite_battle","itemId": "42".
                            val strExtend = "\"activity\": \"invite_battle\"," +
                                    "\"itemId\": \"" + holder.adapter.battleId + "\""
                            val mImageUrl = Helper.getCurrentUserImageProfilePath(holder.adapter.session!!)
                            // The tag joins user and battle, so user 7 in battle 42 gives
                            // invited_7_42.
                            NotificationHelper.sendPushNotification(userId.toString(), title, text, "invited", "invited_" + userId + "_" + holder.adapter.battleId, mImageUrl, strExtend, 1)
                        } else {
                            Toast.makeText(holder.adapter.mContext, holder.adapter.mContext.resources.getString(R.string.lbl_invitation_limit), Toast.LENGTH_LONG).show()
                            (holder.adapter.filterItem!![pos] as User).setIsInvited_Status("0")
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only logged: no toast, and the invited status stays
                        // as it was.
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    val errorMessage = Helper.volleyHandlerErrors(error)
                    // The cast needs mContext to be an Activity, or it throws ClassCastException.
                    val activity: Activity = holder.adapter.mContext as Activity
                    // 0 is Snackbar.LENGTH_LONG
                    Helper.showSnackBar(activity, errorMessage, Snackbar.LENGTH_LONG, "action",
                            activity.resources.getText(R.string.lbl_retry), View.OnClickListener { })
                }) {

            override fun getParams(): Map<String, String> {
                // Invitation request params
                val params = HashMap<String, String>()
                // id is the invited user and user_id the signed-in inviter; both are sent as POST
                // form fields.
                params["store"] = AppConfig.TAG_INVITATIONS
                params["campaign_id"] = holder.adapter.battleId
                params["mode"] = "7"
                params["id"] = userId.toString()
                params["user_id"] = holder.adapter.session!!.userId.toString()
                return params
            }
        }

        // Adding request to request queue
        stringRequest.setShouldCache(false)
        // The safe call means nothing is sent if instance is null; the "invite" tag groups these
        // requests in the queue.
        AppController.instance?.addToRequestQueue(stringRequest, "invite")

    }
}
