/*
 * Click handler with an empty body, set as the snackbar retry action by
 * RemoveMyBattleResponseListener.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object RemoveMyBattleClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        //do nothing
    }
}
