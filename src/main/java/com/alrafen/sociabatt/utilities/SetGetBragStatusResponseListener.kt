/*
 * Handles the brag status reply. An error flag shows an error toast, and a successful save shows
 * nothing more. A successful read compares brag_count with AppConfig.MAX_BRAG_COUNT and brag_time
 * with "0". It then opens the brag popup, shows a wait message that includes the time, or shows a
 * limit dialog. A JSONException, such as one from a missing key, is only printed.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle

import org.json.JSONException
import org.json.JSONObject

class SetGetBragStatusResponseListener(
    private val isSave: Boolean,
    private val view: View,
    private val activity: AppCompatActivity?,
    private val isOwner: Boolean,
    private val winningBattle: Boolean,
    private val battle: Battle,
    private val context: Context
) : Response.Listener<String> {

    override fun onResponse(response: String) {
        try{
            Log.i("tagconvertstr", "[$response]")
            val jsonObject = JSONObject(response)
            val error: Boolean = jsonObject.getBoolean("error")

            if(!error){

                // Only reads decide what to show, because a successful save gets no further
                // feedback here.
                if(!isSave){
                    //Get brag count, curr brag status
                    val bragCount: String = jsonObject.getString("brag_count")
                    // brag_time is compared as text, so only the exact string "0" counts as no
                    // waiting time.
                    val bragTime: String = jsonObject.getString("brag_time")

                    // Both conditions must hold to open the popup. If the limit were 3: count 2
                    // with time 0 opens it, count 2 with time 15 shows the time message, and count
                    // 3 shows the dialog.
                    if(bragCount.toInt() < AppConfig.MAX_BRAG_COUNT && bragTime == "0"){
                        BragBattle.bragBattlePopup(view, activity, isOwner, winningBattle, battle)
                    }else{

                        // Counts below the limit reach the time message; counts at or above it
                        // show the limit dialog.
                        if(bragCount.toInt() < AppConfig.MAX_BRAG_COUNT){
                            val str1: String? = AppController.context?.resources?.getString(R.string.msg_error_brag_time_1)
                            val str2: String? = AppController.context?.resources?.getString(R.string.msg_error_brag_time_2)
                            // The server's brag_time text sits between the two resource strings,
                            // separated by single spaces.
                            val bragTimeStr: String = "$str1 $bragTime $str2"
                            // This toast uses AppController.context, while the limit dialog below
                            // uses the listener's own context.
                            Helper.showToast(AppController.context, bragTimeStr, Toast.LENGTH_LONG)
                        }else{
                            //Show Dialog to hint user with max Brag Count
                            MaterialDialog.Builder(context)
                                .title(context.resources.getString(R.string.msg_brag_limit_reach))
                                .content(context.resources.getString(R.string.msg_error_brag_count))
                                .positiveText(context.resources.getString(R.string.lbl_ok))
                                .onPositive(BragLimitDialogCallback)
                                .show()

                        }

                    }

                }

            }else{
                // Shown for both save and read requests whenever the server sets the error flag.
                Helper.showToast(context, context.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
            }

        }catch (e: JSONException){
            e.printStackTrace()
        }

    }

}
