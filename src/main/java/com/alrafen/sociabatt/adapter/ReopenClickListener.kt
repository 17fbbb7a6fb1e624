/*
 * Handles the reopen option of a battle's bottom sheet, for either the battle page's adapter
 * (menu) or the battle at pos in a feed row's list (row). When finalWishReopen is false it only
 * shows a toast. Otherwise it dismisses the sheet and offers the extended_time choices, and the
 * picked index goes to VolleyHelper.extendBattleTime. A reply whose error is false overwrites the
 * battle's dates and moves it to the top of the shown list. The reopen event is logged before the
 * check, so refused clicks are logged too.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

internal class ReopenClickListener(private val menu: BattleViewHolderClick?,
                                   private val finalWishReopen: Boolean, private val dialog: BottomSheetDialog,
                                   private val context: Context) : View.OnClickListener {

    /**
     * With these set, menu is null and onClick acts on the feed list's battle at pos.
     */
    private var row: BattleMenuClickListener? = null
    private var pos = 0

    /**
     * The same action on a feed row's sheet, for the battle at [pos] of that row's list.
     */
    constructor(row: BattleMenuClickListener, finalWishReopen: Boolean, dialog: BottomSheetDialog, context: Context, pos: Int) : this(null, finalWishReopen, dialog, context) {
        this.row = row
        this.pos = pos
    }

    override fun onClick(v: View?) {
        // The battle page's sheet acts on its adapter's battle; a feed row's sheet on the battle at pos of its list.
        val page = menu?.holder?.adapter
        val feed = row?.outer?.outer
        // Typed as the shared RecyclerView.Adapter so one notifyDataSetChanged call serves both
        // adapter classes.
        val adapter: RecyclerView.Adapter<*> = page ?: feed!!
        val battle = page?.battle ?: feed!!.battleList[pos]
        // The in-projection lets a Battle be removed and added whether the backing list holds
        // Battle or Battle?.
        val battleList: MutableList<in Battle> = page?.battleList ?: feed!!.battleList
        val bundle = Bundle()
        bundle.putString("battle_title", page?.battleTitle1 ?: feed!!.battleTitle)
        Helper.setFirebaseLogEvent("reopen_battle", bundle)

        if (finalWishReopen) {
            dialog.dismiss()
            MaterialDialog.Builder(context)
                    .title(context.resources.getString(R.string.lbl_reopening_battle_time))
                    .items(*context.resources.getStringArray(R.array.extended_time))
                    .itemsCallback(object : MaterialDialog.ListCallback {
                        // which is the zero-based index of the picked extended_time entry, passed
                        // on unchanged, so the third entry sends 2.
                        override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?) {
                            VolleyHelper.extendBattleTime(page?.mContext ?: feed!!.mContext, which, battle, page?.session ?: feed!!.session, object : VolleyCallback {
                                override fun onSuccess(result: String) {
                                    try {
                                        val jsonObject = JSONObject(result)
                                        // An error of true leaves battle and list unchanged; a
                                        // missing key throws JSONException, caught below.
                                        if (!jsonObject.getBoolean("error")) {
                                            // All three dates are read before any is assigned, so
                                            // a missing field leaves the battle untouched.
                                            val createDate = jsonObject.getString("create_date")
                                            val endDate = jsonObject.getString("end_date")
                                            val extendTimeDate = jsonObject.getString("date_after_extend")
                                            battle.createdDate = createDate
                                            battle.endDate = endDate
                                            battle.extendDate = extendTimeDate
                                            // move the extended battle to the top of the list
                                            battleList.remove(battle)
                                            // For a battle at index 3, the rows at 0 to 2 move to
                                            // 1 to 3 and the battle takes 0, while later rows keep
                                            // their indexes.
                                            battleList.add(0, battle)
                                            adapter.notifyDataSetChanged()
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            })
                        }
                    })
                    .show()
        } else {
            // This branch leaves the sheet open and sends nothing to the server.
            Helper.showToast(context, context.resources.getString(R.string.can_not_reopen), Toast.LENGTH_LONG)
        }
    }

}
