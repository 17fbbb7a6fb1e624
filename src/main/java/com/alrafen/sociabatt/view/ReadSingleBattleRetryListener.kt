package com.alrafen.sociabatt.view

import android.view.View

/**
 * [ReadSingleBattleRetryListener] class is responsible for handling listener of
 * retry button clicking , when an error occur while fetching data
 */
class ReadSingleBattleRetryListener(private val errorListener: ReadSingleBattleErrorListener) : View.OnClickListener {
    override fun onClick(v: View) { //clear the battlesList to prevent item duplication on adding when connection recovered
        // Clearing also matters because the header must land at index 0 again.
        errorListener.activity.battleList!!.clear()
        // Refresh right away so the adapter stops showing items that are no longer in the list.
        errorListener.activity.adapter?.notifyDataSetChanged()

        //read battles' results from the database
        if (errorListener.activity.appLinkData != null) {
            //if user come from shared link of the application
            errorListener.activity.readSingleBattle(errorListener.activity.appLinkData!!.getQueryParameter("bid"), false, 0)
        } else {
            //get the battle id we want to get in this activity
            errorListener.activity.b = errorListener.activity.intent.extras
            // With no link data and no extras, nothing is requested and the list stays empty.
            if (errorListener.activity.b != null) {
                // A missing "battle_id" extra is passed on as null.
                errorListener.activity.readSingleBattle(errorListener.activity.b!!.getString("battle_id"), false, 0)
            }
        }

    }
}
