/*
 * Routes bottom navigation taps from the main activity. Chat and profile open their screens. Home
 * resets the feed preferences and reloads the first page. Notifications logs an analytics event
 * and zeroes the stored count. Create shows a bottom sheet for choosing a battle type. The
 * listener holds the activity and reads its session, adapter, battle list and toolbar directly, so
 * these must be set before any item is chosen. Every branch, and any unlisted item id, returns
 * true, so the bar marks the tapped item as selected.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationBarView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.PermissionsHelper

class NavigationItemListener(
    val activity: MainActivity
) :
    NavigationBarView.OnItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_chat -> {

                activity.setUserInChatFirestore()

                activity.startActivity(
                    Intent(activity, ChatRoomActivity::class.java)
                )
            }
            R.id.action_home -> {
                // destroy any preferences in main activity.
                activity.clearPreferences()
                // clear the current list of battles
                activity.battleAdapter!!.clear()
                (activity.battleList as ArrayList<Battle>).clear()
                // The cast throws ClassCastException if battleList is any other list type. Both
                // the adapter and the backing list are cleared and then notified, so the screen
                // empties before the reload. The reload starts again from page 0 as an initial
                // load, not a load-more.
                activity.battleAdapter!!.notifyDataSetChanged()

                // ...reload current list of battles again
                activity.loadNewsFeedActivity(activity.session!!.userId.toString(), false, 0)
                activity.battleAdapter!!.notifyDataSetChanged()
                activity.toolbar!!.title = activity.applicationContext.resources.getString(R.string.app_name)
            }
            R.id.action_notification -> {
                // Set Firebase Bundle
                val bundle = Bundle()
                bundle.putString("notification_clicked", "notification_clicked")
                Helper.setFirebaseLogEvent("notification", bundle)

                // reset the notification count saved in shared preferences
                val preferences = PreferenceManager.getDefaultSharedPreferences(AppController.context)
                val editor = preferences.edit()
                // Storing 0 under count_key marks all notifications as seen. apply updates the
                // in-memory preferences at once and writes to disk in the background.
                editor.putInt("count_key", 0)
                editor.apply()

                // start Notification Activity screen
                activity.startActivity(Intent(activity, NotificationsActivity::class.java))

            }
            R.id.action_create_battle -> {
                val dialog = BottomSheetDialog(activity)
                val sheetView =
                    activity.layoutInflater.inflate(R.layout.create_battle_bottom_sheet, null)
                dialog.setContentView(sheetView)
                dialog.show()

                // Statement battles need no permission. The sheet is cancelled, the creation
                // screen opens with battle_type statement, and the main activity is finished, so
                // it leaves the back stack.
                sheetView.findViewById<ImageView>(R.id.case_statement).setOnClickListener {

                    val intent = Intent(activity, NewCreateBattleActivity::class.java)
                        .putExtra("battle_type", "statement")

                    // close bottom sheet
                    dialog.cancel()

                    activity.startActivity(intent)

                    // finish the Activity
                    activity.finish()
                }
                sheetView.findViewById<ImageView>(R.id.case_image).setOnClickListener {

                    val permissionRequestFlag =
                        PermissionsHelper.requestMultiplePermissions(activity.applicationContext, activity)
                    // Image battles go ahead only when the permissions helper returns true.
                    // Otherwise the sheet stays open and nothing is launched.
                    if (permissionRequestFlag) {

                        activity.startActivity(
                            Intent(activity, NewCreateBattleActivity::class.java)
                                .putExtra("battle_type", "image")
                        )

                        // close bottom sheet
                        dialog.cancel()

                        // finish the Activity
                        activity.finish()
                    }
                }


                // onCancel
                sheetView.findViewById<ImageView>(R.id.lbl_cancel).setOnClickListener {
                    dialog.cancel()
                }
            }
            R.id.action_profile -> {
                // Launch profile screen
                val i = Intent(activity, UserProfileActivity::class.java)
                // The profile screen receives the session user's id as uid. A null session throws
                // here.
                i.putExtra("uid", activity.session!!.userId.toString())
                activity.startActivity(i)
            }
        }
        // return true to display the item as the selected item.
        return true
    }
}
