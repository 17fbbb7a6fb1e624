/*
 * Builds and shows the options sheet for the battle on a single-battle screen, choosing its rows
 * from who is looking, whether the battle is saved, how many votes it has and whether its end date
 * has passed. onClick first sorts the battle into adapter flags (doDelete, reopenBattle,
 * duplicateBattle, invitebattle, bragBattle, winningBattle, draw). It then turns those flags into
 * three menu groups and three wish flags, which the row listeners capture. The adapter is the
 * shared state: its battle, session and flags are read and written here. The nested delete, report
 * and block listeners only open a further dialog, whose answer goes to a separate callback that
 * receives the listener as its outer.
 */
package com.alrafen.sociabatt.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.InviteFollower
import com.alrafen.sociabatt.utilities.VolleyHelper
import com.alrafen.sociabatt.view.NewBattleEditActivity
import com.alrafen.sociabatt.view.NewCreateBattleActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every action in the sheet works on adapter.battle, not on an item picked by position, so that
 * field must be set before the menu view is tapped.
 */
internal class BattleViewHolderClick(val holder: SingleBattlesAdapter.BattleViewHolder, val adapter: SingleBattlesAdapter) : View.OnClickListener {
    /**
     * Exposes the holder as outer, so the nested listeners, which keep this object as their own
     * outer, can walk outer.outer to the holder and one step further.
     */
    val outer get() = holder

    override fun onClick(v: View) {
        val dialog: BottomSheetDialog
        val view1: View
        val context: Context
        // Above API 19 the tapped view's own context is cast to AppCompatActivity; otherwise the
        // root view's context is cast to Activity. Either cast throws ClassCastException if the
        // view is not hosted in such an activity.
        if (Build.VERSION.SDK_INT > 19) {
            run {
                dialog = BottomSheetDialog(v.context as AppCompatActivity)
            }
            context = v.context
            view1 = (v.context as AppCompatActivity).layoutInflater.inflate(R.layout.fragment_bottom_sheet, null)
        } else {
            dialog = BottomSheetDialog(v.rootView.context as Activity)
            context = v.rootView.context
            view1 = (v.rootView.context as Activity).layoutInflater.inflate(R.layout.fragment_bottom_sheet, null)
        }
        dialog.setContentView(view1)
        // The sheet is shown before its rows are configured; the visibility changes below still
        // apply to the sheet while it is visible.
        dialog.show()
        val linearLayoutUnSaveBattle = view1.findViewById(R.id.linearLayoutUnSaveBattle) as ConstraintLayout
        val linearLayoutSaveBattle = view1.findViewById(R.id.linearLayoutSaveBattle) as ConstraintLayout
        val linearLayoutDeleteBattle = view1.findViewById(R.id.linearLayoutDeleteBattle) as ConstraintLayout
        val linearLayoutEditBattle = view1.findViewById(R.id.linearLayoutEditBattle) as ConstraintLayout
        val linearLayoutUnpublishBattle = view1.findViewById(R.id.linearLayoutUnpublishBattle) as ConstraintLayout
        val linearLayoutCopyLinkBattle = view1.findViewById(R.id.linearLayoutCopyLinkBattle) as ConstraintLayout
        val linearLayoutShareBattle = view1.findViewById(R.id.linearLayoutShareBattle) as ConstraintLayout
        val linearLayoutReopenBattle = view1.findViewById(R.id.linearLayoutReopenBattle) as ConstraintLayout
        val linearLayoutDuplicateBattle = view1.findViewById(R.id.linearLayoutDuplicateBattle) as ConstraintLayout
        val linearLayoutBlockUser = view1.findViewById(R.id.linearLayoutBlockUser) as ConstraintLayout
        val linearLayoutReportBattle = view1.findViewById(R.id.linearLayoutReportBattle) as ConstraintLayout
        var wishEdit: Boolean
        var wishReopen: Boolean
        var wishDuplicate: Boolean
        // Menu groups: owner of a saved battle, owner of an unsaved battle, other users
        var showFavoriteOwnerMenu = false
        var showOwnerMenu = false
        var showVisitorMenu = false
        // Every row except unpublish, invite and brag starts hidden. The show* groups and the
        // owner delete cases below decide which rows reappear at the end of onClick.
        linearLayoutUnSaveBattle.visibility = View.GONE
        linearLayoutSaveBattle.visibility = View.GONE
        linearLayoutDeleteBattle.visibility = View.GONE
        linearLayoutEditBattle.visibility = View.GONE
        linearLayoutCopyLinkBattle.visibility = View.GONE
        linearLayoutShareBattle.visibility = View.GONE
        linearLayoutReopenBattle.visibility = View.GONE
        linearLayoutDuplicateBattle.visibility = View.GONE
        linearLayoutBlockUser.visibility = View.GONE
        linearLayoutReportBattle.visibility = View.GONE
        val battlePosition = v.tag as Int
        // Copies the owner's id and the battle id into the adapter, where the owner check and the
        // invite popup read them back.
        adapter.userId = adapter.battle!!.userId
        adapter.battleId = adapter.battle!!.battleId
        // Resets the per-battle flags so that an earlier opening of the sheet cannot carry over.
        // invitebattle and winningBattle are only assigned inside the date checks below.
        adapter.doDelete = false
        adapter.reopenBattle = false
        adapter.duplicateBattle = false
        adapter.bragBattle = false
        adapter.draw = false
        // A battle counts as single here when it has exactly one vote; this changes which owner
        // cases may edit (see the second owner pass).
        val singleBattle = adapter.battle!!.votesCount == 1
        try {
            // endDate is converted to local time before it is parsed with DATE_PATTERN. If parsing
            // fails, the ParseException is printed and the flags keep their reset values.
            val sdf = SimpleDateFormat(AppConfig.DATE_PATTERN)
            val endDate = sdf.parse(Helper.convertInLocalTime(adapter.battle!!.endDate))
            val currentDate = Date()
            // Still running and dateAfterExtend still equal to the zero date string: doDelete and
            // invites are set, while reopen and duplicate stay off.
            if (endDate.compareTo(currentDate) > 0 && adapter.battle!!.dateAfterExtend == "0000-00-00 00:00:00") {
                adapter.doDelete = true
                adapter.reopenBattle = false
                adapter.duplicateBattle = false
                adapter.invitebattle = true
            } else if (endDate.compareTo(currentDate) > 0 && adapter.battle!!.dateAfterExtend != "0000-00-00 00:00:00") {
                adapter.reopenBattle = false
                adapter.duplicateBattle = false
                adapter.doDelete = false
                adapter.invitebattle = true
            } else {
                adapter.doDelete = false
                adapter.reopenBattle = true
                adapter.duplicateBattle = true
                adapter.invitebattle = false
                adapter.bragBattle = true
                val value1Int = adapter.battle!!.sideOnePerc
                val value1 = value1Int?.toInt()
                val value2Int = adapter.battle!!.sideTwoPerc
                val value2 = value2Int?.toInt()
                // Decides winningBattle from the larger side and the owner's vote. Sides 60/40
                // with ownerVote "1" give true, and with ownerVote "2" give false. Any other owner
                // vote leaves winningBattle as it was.
                if (value1 != null && value1 > value2!!) {
                    if (adapter.battle!!.ownerVote == "1") {
                        adapter.winningBattle = true
                    }
                } else if (value1 != null && value1 < value2!!) {
                    if (adapter.battle!!.ownerVote == "2") {
                        adapter.winningBattle = true
                    }
                }
                if (value1 != null && value1 > value2!!) {
                    if (adapter.battle!!.ownerVote == "2") {
                        adapter.winningBattle = false
                    }
                } else if (value1 != null && value1 < value2!!) {
                    if (adapter.battle!!.ownerVote == "1") {
                        adapter.winningBattle = false
                    }
                }
                // Equal percentages mark a draw, and so do two null percentages, since null ==
                // null holds here.
                if (value1 == value2) {
                    adapter.draw = true
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }


        // Owner path. Each case sets the three wish flags, which decide at tap time whether edit,
        // reopen and duplicate act or only show a refusal toast. It also picks the menu group that
        // matches the saved state.
        if (adapter.userId == adapter.session.userId) {
            if (adapter.battle!!.isFavorite) {
                // In both the saved and the unsaved case, delete is shown only when doDelete is
                // set without reopenBattle, that is, for a running battle that was not extended;
                // editing is then wished too.
                if (!adapter.doDelete || adapter.reopenBattle) {
                    wishReopen = adapter.reopenBattle
                    wishDuplicate = adapter.duplicateBattle
                    wishEdit = false
                    showFavoriteOwnerMenu = true
                } else {
                    linearLayoutDeleteBattle.visibility = View.VISIBLE
                    wishEdit = true
                    wishReopen = false
                    wishDuplicate = false
                    showFavoriteOwnerMenu = true
                }
            } else if (!adapter.doDelete || adapter.reopenBattle) {
                wishReopen = adapter.reopenBattle
                wishDuplicate = adapter.duplicateBattle
                wishEdit = false
                showOwnerMenu = true
            } else {
                linearLayoutDeleteBattle.visibility = View.VISIBLE
                wishEdit = true
                wishReopen = false
                wishDuplicate = false
                showOwnerMenu = true
            }
        } else {
            // Visitors get save or unsave, matching the current saved state, plus the visitor
            // group; edit, reopen and duplicate stay refused.
            adapter.owner = false
            if (adapter.battle!!.isFavorite) {
                linearLayoutUnSaveBattle.visibility = View.VISIBLE
                wishEdit = false
            } else {
                linearLayoutSaveBattle.visibility = View.VISIBLE
                wishEdit = false
            }
            wishReopen = false
            wishDuplicate = false
            showVisitorMenu = true
        }

        // A second owner pass overrides the first, by vote count, saved state and flags. Its net
        // effect on edit: a running, unextended battle with more than one vote can be edited only
        // while it is saved. For example, votesCount 3 and not saved ends with wishEdit false,
        // while votesCount 1 keeps the true set above.
        if (adapter.userId == adapter.session.userId) {
            if (!singleBattle) {
                if (!adapter.battle!!.isFavorite) {
                    if (adapter.doDelete && !adapter.reopenBattle && !adapter.duplicateBattle) {
                        linearLayoutDeleteBattle.visibility = View.VISIBLE
                        wishEdit = false
                        wishReopen = false
                        wishDuplicate = false
                        showOwnerMenu = true
                    }
                }
            }

            if (!singleBattle) {
                if (adapter.battle!!.isFavorite) {
                    if (adapter.doDelete && !adapter.reopenBattle && !adapter.duplicateBattle) {
                        linearLayoutDeleteBattle.visibility = View.VISIBLE
                        wishEdit = true
                        wishReopen = false
                        wishDuplicate = false
                        showFavoriteOwnerMenu = true
                    }
                }
            }

            // For an ended battle (duplicateBattle set) with one vote, both reopen and duplicate
            // are wished, the same result the first pass gave.
            if (singleBattle) {
                if (!adapter.battle!!.isFavorite) {
                    if (adapter.duplicateBattle) {
                        wishEdit = false
                        wishDuplicate = true
                        wishReopen = true
                        showOwnerMenu = true
                    }
                }
            }

            if (singleBattle) {
                if (adapter.battle!!.isFavorite) {
                    if (adapter.duplicateBattle) {
                        wishEdit = false
                        wishDuplicate = true
                        wishReopen = true
                        showFavoriteOwnerMenu = true
                    }
                }
            }

            // The remaining cases repeat the first pass's reopen and duplicate results for battles
            // with more than one vote.
            if (!singleBattle) {
                if (!adapter.battle!!.isFavorite) {
                    if (adapter.reopenBattle) {
                        if (!adapter.duplicateBattle) {
                            wishEdit = false
                            wishDuplicate = false
                            wishReopen = true
                            showOwnerMenu = true
                        }
                    }
                }
            }

            if (!singleBattle) {
                if (adapter.battle!!.isFavorite) {
                    if (adapter.reopenBattle) {
                        if (!adapter.duplicateBattle) {
                            wishReopen = true
                            wishDuplicate = false
                            wishEdit = false
                            showFavoriteOwnerMenu = true
                        }
                    }
                }
            }

            if (!singleBattle) {
                if (!adapter.battle!!.isFavorite) {
                    if (adapter.reopenBattle) {
                        if (adapter.duplicateBattle) {
                            wishReopen = true
                            wishDuplicate = true
                            wishEdit = false
                            showOwnerMenu = true
                        }
                    }
                }
            }

            if (!singleBattle) {
                if (adapter.battle!!.isFavorite) {
                    if (adapter.reopenBattle) {
                        if (adapter.duplicateBattle) {
                            wishReopen = true
                            wishDuplicate = true
                            wishEdit = false
                            showFavoriteOwnerMenu = true
                        }
                    }
                }
            }
            // Marks the session user as owner; the visitor path cleared this flag instead.
            adapter.owner = true
        }

        val brag = view1.findViewById(R.id.linearLayoutBragBattle) as ConstraintLayout
        brag.setOnClickListener(BragClickListener(this, context, dialog))

        // The server call gets the saved state from before the toggle. Then the local flag flips
        // and the holder's saved marker shows.
        linearLayoutSaveBattle.setOnClickListener { v ->
            VolleyHelper.setFavoriteBattle(context, adapter.battle!!.battleId.toString(), adapter.session.userId.toString(), adapter.battle!!.isFavorite)
            adapter.battle!!.isFavorite = !adapter.battle!!.isFavorite
            holder.isFavoriteBattle.visibility = View.VISIBLE
            dialog.dismiss()
        }

        // Unsaving also hides the marker. On the saved-battles screen, matched by the activity's
        // simple class name, it also drops the battle from battleList and redraws the whole list.
        linearLayoutUnSaveBattle.setOnClickListener { v ->
            VolleyHelper.setFavoriteBattle(context, adapter.battle!!.battleId.toString(), adapter.session.userId.toString(), adapter.battle!!.isFavorite)
            adapter.battle!!.isFavorite = !adapter.battle!!.isFavorite
            linearLayoutUnSaveBattle.visibility = View.GONE
            linearLayoutSaveBattle.visibility = View.VISIBLE
            holder.isFavoriteBattle.visibility = View.GONE
            dialog.dismiss()
            if (context.javaClass.simpleName == "FavoriteBattlesActivity") {
                adapter.battleList!!.remove(adapter.battle!!)
                adapter.notifyDataSetChanged()
            }
        }

        linearLayoutBlockUser.setOnClickListener(BlockUserClickListener(this, dialog, context))

        linearLayoutReportBattle.setOnClickListener(ReportClickListener(this, context, dialog))

        linearLayoutDeleteBattle.setOnClickListener(DeleteClickListener(this, context, dialog))

        linearLayoutCopyLinkBattle.setOnClickListener { v: View ->
            val url = AppConfig.APP_URL + "battle/view?bid=" + adapter.battle!!.battleUid
            Helper.copyAndPasteElement(adapter.mContext.applicationContext, url, context.resources.getString(R.string.msg_copy_url_battle), "link")
            dialog.dismiss()
        }

        linearLayoutShareBattle.setOnClickListener { v: View ->
            val url = AppConfig.APP_URL + "battle/view?bid=" + adapter.battle!!.battleUid
            Helper.shareBattle(context, url, "", adapter.battle!!)
            dialog.dismiss()
        }

        // The decision is copied into a val, so the listener acts on the value computed above when
        // the row is tapped later.
        val finalWishEdit = wishEdit
        linearLayoutEditBattle.setOnClickListener { v ->
            if (finalWishEdit) {
                dialog.dismiss()
                // The edit screen receives the battle's uid, id, owner id and type, along with the
                // session user's unique id.
                val createBattleIntent = Intent(context, NewBattleEditActivity::class.java)
                createBattleIntent.putExtra("BattleUId", adapter.battle!!.battleUid)
                createBattleIntent.putExtra("Battleid", adapter.battle!!.battleId)
                createBattleIntent.putExtra("UserId", adapter.battle!!.userId)
                createBattleIntent.putExtra("UserUniqueId", adapter.session.userUid)
                createBattleIntent.putExtra("battleType", adapter.battle!!.type)
                context.startActivity(createBattleIntent)
            } else {
                Helper.showToast(context, context.resources.getString(R.string.can_not_edit), Toast.LENGTH_LONG)
            }
        }
        // The title is stored on the adapter, where the duplicate row's log event reads it.
        adapter.battleTitle1 = Battle.getName(adapter.battle!!)


        // Invite follower keeps its row only for the owner of a battle whose dates set
        // invitebattle. The popup is anchored on the view that opened the sheet, not on the sheet
        // row.
        if (adapter.userId == adapter.session.userId) {
            //current User is the same as owner of battle
            if (adapter.invitebattle) {
                val invite_battle = view1.findViewById(R.id.linearLayoutInviteBattle) as ConstraintLayout
                invite_battle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                        InviteFollower.InviteFollowerPopup(v, adapter.battleId!!, adapter.userId!!, adapter.battle!!.name)
                    }
                })
            } else {
                val inviteBattle = view1.findViewById(R.id.linearLayoutInviteBattle) as ConstraintLayout
                inviteBattle.visibility = View.GONE
            }
        } else {
            //current User is different from the Owner of the battle ,invite follower is hidden
            val inviteBattle = view1.findViewById(R.id.linearLayoutInviteBattle) as ConstraintLayout
            inviteBattle.visibility = View.GONE
        }


        // The percentages are read again here for the reopen rule below.
        val value1Int = adapter.battle!!.sideOnePerc
        val value1 = value1Int?.toInt()
        val value2Int = adapter.battle!!.sideTwoPerc
        val value2 = value2Int?.toInt()
        // For a finished battle, reopening is refused when the owner voted for the winning side
        if (value1 != null && adapter.totalMillis == 0L) {
            if (value1 > value2!! && adapter.battle!!.ownerVote == "1") {
                wishReopen = false
            } else if (value1 < value2 && adapter.battle!!.ownerVote == "2") {
                wishReopen = false
            } else {
                wishReopen = true
            }
        }

        val finalWishReopen = wishReopen
        // Reopening itself is handled by ReopenClickListener, which receives the final decision,
        // the sheet and the context.
        linearLayoutReopenBattle.setOnClickListener(ReopenClickListener(this, finalWishReopen, dialog, context))

        val finalWishDuplicate = wishDuplicate
        // The duplicate event is logged on every tap, even when duplicating is refused.
        linearLayoutDuplicateBattle.setOnClickListener { v ->
            val params = Bundle()
            params.putString("battle_title", adapter.battleTitle1)
            Helper.setFirebaseLogEvent("duplicate_battle", params)
            if (finalWishDuplicate) {
                dialog.dismiss()
                // The create screen gets both images, both statements, lifeTime, permName,
                // topicName, voteNumber, the title and the type of this battle.
                val createBattleIntent = Intent(context, NewCreateBattleActivity::class.java)
                createBattleIntent.putExtra("battle_first_image", adapter.battle!!.firstImage)
                createBattleIntent.putExtra("battle_second_image", adapter.battle!!.secondImage)
                createBattleIntent.putExtra("battle_first_statement", adapter.battle!!.first_statement)
                createBattleIntent.putExtra("battle_second_statement", adapter.battle!!.second_statement)
                createBattleIntent.putExtra("battle_name_lifeTime", adapter.battle!!.lifeTime)
                createBattleIntent.putExtra("battle_name_permission", adapter.battle!!.permName)
                createBattleIntent.putExtra("battle_name_topic", adapter.battle!!.topicName)
                createBattleIntent.putExtra("battle_vote_status", adapter.battle!!.voteNumber)
                createBattleIntent.putExtra("battle_title", adapter.battle!!.name)
                createBattleIntent.putExtra("battle_type", adapter.battle!!.type)
                context.startActivity(createBattleIntent)
            } else {
                Helper.showToast(context, context.resources.getString(R.string.can_not_duplicate), Toast.LENGTH_LONG)
            }
        }
        // The groups are applied last. The owner groups show edit, reopen and duplicate whether or
        // not they are wished; the wish flags only decide what a tap does. Saved owners get unsave
        // and unsaved owners get save. The two owner groups are never both set, since each is set
        // only under its matching saved state.
        if (showFavoriteOwnerMenu) {
            linearLayoutUnSaveBattle.visibility = View.VISIBLE
            linearLayoutEditBattle.visibility = View.VISIBLE
            linearLayoutCopyLinkBattle.visibility = View.VISIBLE
            linearLayoutShareBattle.visibility = View.VISIBLE
            linearLayoutReopenBattle.visibility = View.VISIBLE
            linearLayoutDuplicateBattle.visibility = View.VISIBLE
        }

        if (showOwnerMenu) {
            linearLayoutSaveBattle.visibility = View.VISIBLE
            linearLayoutEditBattle.visibility = View.VISIBLE
            linearLayoutCopyLinkBattle.visibility = View.VISIBLE
            linearLayoutShareBattle.visibility = View.VISIBLE
            linearLayoutReopenBattle.visibility = View.VISIBLE
            linearLayoutDuplicateBattle.visibility = View.VISIBLE
        }
        // Visitors get block, report, copy and share; their save or unsave row was already shown
        // above.
        if (showVisitorMenu) {
            linearLayoutBlockUser.visibility = View.VISIBLE
            linearLayoutReportBattle.visibility = View.VISIBLE
            linearLayoutCopyLinkBattle.visibility = View.VISIBLE
            linearLayoutShareBattle.visibility = View.VISIBLE
        }

    }

    /**
     * Logs the block with the battle owner's username, closes the sheet and then asks for
     * confirmation. The positive answer goes to BlockUserConfirmCallback, with this listener as
     * its outer.
     */
    internal class BlockUserClickListener(val outer: BattleViewHolderClick, private val bottomSheetDialog: BottomSheetDialog, val context: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            val bundle = Bundle()
            bundle.putString("user_blocked", outer.outer.outer.battle!!.username)
            Helper.setFirebaseLogEvent("block_user", bundle)

            bottomSheetDialog.dismiss()

            val string = context.resources.getString(R.string.lbl_block) + "?"
            val blockDesc = context.resources.getString(R.string.msg_block)
            MaterialDialog.Builder(context)
                    .title(string + " " + outer.outer.outer.battle!!.username)
                    .content(outer.outer.outer.battle!!.username + " " + blockDesc)
                    .positiveText(string)
                    .negativeText(context.resources.getString(R.string.lbl_cancel))
                    .onPositive(BlockUserConfirmCallback(this))
                    .show()
        }
    }

    /**
     * Opens a delete confirmation and then dismisses the sheet; the OK answer goes to
     * DeleteConfirmCallback with this listener as its outer.
     */
    internal class DeleteClickListener(val outer: BattleViewHolderClick, val context: Context, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            MaterialDialog.Builder(context)
                    .title(context.resources.getString(R.string.lbl_battle_delete_confirmation))
                    .content(context.resources.getString(R.string.lbl_battle_delete_confirmation_description))
                    .positiveText(context.resources.getString(R.string.lbl_ok))
                    .negativeText(context.resources.getString(R.string.lbl_cancel))
                    .onPositive(DeleteConfirmCallback(this)).show()
            bottomSheetDialog.dismiss()

        }
    }

    /**
     * Lists the report reasons from report_array and then dismisses the sheet; the picked item
     * goes to ReportItemCallback with this listener as its outer.
     */
    internal class ReportClickListener(val outer: BattleViewHolderClick, val context: Context, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            MaterialDialog.Builder(context)
                    .title(context.resources.getString(R.string.lbl_battle_report))
                    .items(*context.resources.getStringArray(R.array.report_array))
                    .itemsCallback(ReportItemCallback(this)).show()
            bottomSheetDialog.dismiss()

        }
    }
}
