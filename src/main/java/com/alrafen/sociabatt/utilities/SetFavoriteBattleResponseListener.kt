/*
 * Reads the error flag of the favorite toggle response and shows a long snackbar with the matching
 * message. The same isFavorite value passed to SetFavoriteBattleRequest chooses between the
 * removed and added texts. On FavoriteBattlesActivity the action label is empty; on other screens
 * it is the show list label. In both cases the action opens FavoriteBattlesActivity. Malformed
 * JSON shows the error message with an action that runs no code.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.view.FavoriteBattlesActivity

import org.json.JSONException
import org.json.JSONObject

class SetFavoriteBattleResponseListener(private val isFavorite: Boolean, private val context: Context) : Response.Listener<String> {
    override fun onResponse(response: String) {

        try{

            val jsonObject = JSONObject(response)
            val error: Boolean = jsonObject.getBoolean("error")

            // These texts come from AppController.context, so message is null when that context or
            // its resources are null.
            val message: String? = if(!error){
                //No error occurred show success message
                if(isFavorite){
                    AppController.context?.resources?.getString(R.string.msg_fav_battle_removed)
                }else{
                    AppController.context?.resources?.getString(R.string.msg_fav_battle_added)
                }

            }else{
                //If error occurred
                AppController.context?.resources?.getString(R.string.msg_error_occurred)
            }

            // toString turns a null message into the text "null" instead of throwing.
            val msg: String = message.toString()

            // This compares only the simple class name, so a subclass of FavoriteBattlesActivity
            // takes the else branch.
            if(context.javaClass.simpleName == "FavoriteBattlesActivity"){
                Helper.showSnackBar(context as Activity, msg, Snackbar.LENGTH_LONG, "action", "",
                    object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            val favoriteBattlesIntent = Intent(context, FavoriteBattlesActivity::class.java)
                            context.startActivity(favoriteBattlesIntent)
                        }
                    });
            }else{
                Helper.showSnackBar(context as Activity, msg, Snackbar.LENGTH_LONG, "action",
                    AppController.context?.resources?.getString(R.string.lbl_show_list),
                    object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            val favoriteBattlesIntent = Intent(context, FavoriteBattlesActivity::class.java)
                            context.startActivity(favoriteBattlesIntent)
                        }
                    });
            }

        }catch (e: JSONException){
            e.printStackTrace()
            // This branch uses the listener's own context for the error text, not
            // AppController.context.
            Helper.showSnackBar(context as Activity, context.getString(R.string.msg_error_occurred),
                Snackbar.LENGTH_LONG, "action", "",
                object : View.OnClickListener{
                    override fun onClick(v: View?) {
                    }
                });
        }

    }

}
