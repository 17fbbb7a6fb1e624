/*
 * Builds and shows a bottom-sheet menu of actions for one battle in a list row when that row's
 * options view is tapped. The tapped view's tag gives the index into the adapter's battleList.
 * That battle's ids, status and a set of flags are copied into fields on the shared adapter. The
 * flags come from the battle's end date, whether it was extended, who owns it, whether it is a
 * favorite and its vote percentages. Every row is hidden first, click handlers are then attached
 * (some inline, some in separate listener classes that receive this object), and the visible
 * groups are applied last, so the final visibility depends on that order.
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
 * Implements BattleMenuClickListener so the separate listener classes built in onClick can reach
 * the row holder, and through it the adapter, via outer.
 */
class BattleOptionsClickListener(val holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener, BattleMenuClickListener {
    /**
     * Exposes the row holder through the shared interface, so listeners given this object read the
     * same adapter state that onClick writes.
     */
    override val outer get() = holder

    override fun onClick(v: View) {
        val dialog: BottomSheetDialog
        val sheetView: View
        val context: Context
        val unSaveLayout: ConstraintLayout
        val saveLayout: ConstraintLayout
        val deleteLayout: ConstraintLayout
        val editLayout: ConstraintLayout
        val unpublishLayout: ConstraintLayout
        val publishLayout: ConstraintLayout
        val copyLinkLayout: ConstraintLayout
        val shareLayout: ConstraintLayout
        val reopenLayout: ConstraintLayout
        val duplicateLayout: ConstraintLayout
        val blockUserLayout: ConstraintLayout
        val reportLayout: ConstraintLayout
        val bragLayout: ConstraintLayout
        val inviteLayout: ConstraintLayout
        // Above API level 19 the view's own context is cast to AppCompatActivity; otherwise the
        // root view's context is cast to Activity. Both paths inflate the same sheet layout with
        // no parent and record the context used by every handler below.
        if (Build.VERSION.SDK_INT > 19) {
            val activity = v.context as AppCompatActivity
            context = v.context
            dialog = BottomSheetDialog(activity)
            sheetView = activity.layoutInflater.inflate(R.layout.fragment_bottom_sheet, null)
        } else {
            val activity = v.rootView.context as Activity
            context = v.rootView.context
            dialog = BottomSheetDialog(activity)
            sheetView = activity.layoutInflater.inflate(R.layout.fragment_bottom_sheet, null)
        }
        // The sheet is shown before its rows are looked up and configured; the visibility changes
        // below still apply because they run in the same frame on the main thread.
        dialog.setContentView(sheetView)
        dialog.show()

        unSaveLayout = sheetView.findViewById(R.id.linearLayoutUnSaveBattle)
        saveLayout = sheetView.findViewById(R.id.linearLayoutSaveBattle)
        deleteLayout = sheetView.findViewById(R.id.linearLayoutDeleteBattle)
        editLayout = sheetView.findViewById(R.id.linearLayoutEditBattle)
        unpublishLayout = sheetView.findViewById(R.id.linearLayoutUnpublishBattle)
        publishLayout = sheetView.findViewById(R.id.linearLayoutPublishBattle)
        copyLinkLayout = sheetView.findViewById(R.id.linearLayoutCopyLinkBattle)
        shareLayout = sheetView.findViewById(R.id.linearLayoutShareBattle)
        reopenLayout = sheetView.findViewById(R.id.linearLayoutReopenBattle)
        duplicateLayout = sheetView.findViewById(R.id.linearLayoutDuplicateBattle)
        blockUserLayout = sheetView.findViewById(R.id.linearLayoutBlockUser)
        reportLayout = sheetView.findViewById(R.id.linearLayoutReportBattle)
        bragLayout = sheetView.findViewById(R.id.linearLayoutBragBattle)
        inviteLayout = sheetView.findViewById(R.id.linearLayoutInviteBattle)

        // Twelve rows start hidden so that only the groups chosen at the end appear. The brag and
        // invite rows are not hidden here.
        unSaveLayout.visibility = View.GONE
        saveLayout.visibility = View.GONE
        deleteLayout.visibility = View.GONE
        editLayout.visibility = View.GONE
        unpublishLayout.visibility = View.GONE
        publishLayout.visibility = View.GONE
        copyLinkLayout.visibility = View.GONE
        shareLayout.visibility = View.GONE
        reopenLayout.visibility = View.GONE
        duplicateLayout.visibility = View.GONE
        blockUserLayout.visibility = View.GONE
        reportLayout.visibility = View.GONE

        // The tapped view's tag must be an Int index into battleList; any other tag type throws
        // ClassCastException.
        val pos = v.tag as Int
        // These adapter fields are shared state. Each menu opening overwrites them, and handlers
        // that read them at tap time see the values from the most recent opening.
        holder.adapter.userId = holder.adapter.battleList[pos].userId
        holder.adapter.battleId = holder.adapter.battleList[pos].battleId
        holder.adapter.status = holder.adapter.battleList[pos].status
        holder.adapter.battleTitle = Battle.getName(holder.adapter.battleList[pos])

        // Resets the per-opening flags so values from an earlier battle do not carry over; the try
        // block below then sets them for this battle.
        var edit = false
        holder.adapter.doDelete = false
        holder.adapter.reopenBattle = false
        holder.adapter.duplicateBattle = false
        holder.adapter.bragBattle = false
        holder.adapter.draw = false
        var signOutBattle: Boolean
        var duplicate: Boolean
        // which group of options is shown at the end
        var showUnSaveOptions = false
        var showSaveOptions = false
        var showVisitorOptions = false

        // True only when votesCount is exactly 1.
        val isLessThanOneHour = holder.adapter.battleList[pos].votesCount == 1
        var voteOnOne = 0
        var voteOnTwo = 0

        val dateFormat: SimpleDateFormat
        dateFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
        try {
            // The end date is converted to local time before parsing. If parsing throws, the flags
            // keep their reset values and the owner is offered no delete, reopen or duplicate.
            val cal = dateFormat.parse(Helper.convertInLocalTime(holder.adapter.battleList[pos].endDate))
            // Three cases follow. If the end is still in the future and dateAfterExtend equals the
            // all-zero date string, the battle can be deleted and invited to. If it is in the
            // future and that field holds any other value, it can only be invited to. Otherwise
            // the battle has ended and can be duplicated, reopened and bragged about.
            if (cal.compareTo(Date()) > 0 && holder.adapter.battleList[pos].dateAfterExtend.equals("0000-00-00 00:00:00")) {
                holder.adapter.doDelete = true
                holder.adapter.reopenBattle = false
                holder.adapter.duplicateBattle = false
                holder.adapter.invitebattle = true
            } else if (cal.compareTo(Date()) > 0 && holder.adapter.battleList[pos].dateAfterExtend.equals("0000-00-00 00:00:00").not()) {
                holder.adapter.reopenBattle = false
                holder.adapter.duplicateBattle = false
                holder.adapter.doDelete = false
                holder.adapter.invitebattle = true
            } else {
                holder.adapter.doDelete = false
                holder.adapter.duplicateBattle = true
                holder.adapter.reopenBattle = true
                holder.adapter.bragBattle = true
                holder.adapter.invitebattle = false
                // Missing percentages count as 0. For example, 60 against 40 with ownerVote "1"
                // sets winningBattle true, and the same split with ownerVote "2" sets it false. A
                // 50/50 split sets draw and leaves winningBattle as it was.
                voteOnOne = holder.adapter.battleList[pos].sideOnePerc?.toInt() ?: 0
                voteOnTwo = holder.adapter.battleList[pos].sideTwoPerc?.toInt() ?: 0
                if (voteOnOne > voteOnTwo && holder.adapter.battleList[pos].ownerVote.equals("1")) {
                    holder.adapter.winningBattle = true
                } else if (voteOnOne < voteOnTwo && holder.adapter.battleList[pos].ownerVote.equals("2")) {
                    holder.adapter.winningBattle = true
                }
                if (voteOnOne > voteOnTwo && holder.adapter.battleList[pos].ownerVote.equals("2")) {
                    holder.adapter.winningBattle = false
                } else if (voteOnOne < voteOnTwo && holder.adapter.battleList[pos].ownerVote.equals("1")) {
                    holder.adapter.winningBattle = false
                }
                if (voteOnOne == voteOnTwo) holder.adapter.draw = true
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // For the owner, favorite state picks the unsave or the save group. A deletable battle
        // shows delete and allows editing. In every other case the reopen and duplicate
        // permissions mirror the adapter flags.
        if (holder.adapter.userId == holder.adapter.session.userId) {
            if (holder.adapter.battleList[pos].isFavorite) {
                showUnSaveOptions = true
            } else {
                showSaveOptions = true
            }
            if (holder.adapter.doDelete && !holder.adapter.reopenBattle) {
                deleteLayout.visibility = View.VISIBLE
                edit = true
                duplicate = false
                signOutBattle = false
            } else {
                signOutBattle = holder.adapter.reopenBattle
                duplicate = holder.adapter.duplicateBattle
            }
        } else {
            // A visitor sees the save or unsave row directly, never edit or duplicate, and gets
            // only the visitor group at the end.
            holder.adapter.owner = false
            if (holder.adapter.battleList[pos].isFavorite) {
                unSaveLayout.visibility = View.VISIBLE
            } else saveLayout.visibility = View.VISIBLE
            duplicate = false
            signOutBattle = false
            showVisitorOptions = true
        }
        // Refines the owner's permissions by combining the vote-count test, favorite state and the
        // three adapter flags; later matches overwrite earlier values. Example: votesCount 3, not
        // a favorite, still running and never extended matches the first case. Delete shows, edit
        // is turned off and the save group is chosen. Combinations that match no case keep the
        // values set above.
        if (holder.adapter.userId == holder.adapter.session.userId) {
            if (!isLessThanOneHour && !holder.adapter.battleList[pos].isFavorite && holder.adapter.doDelete && !holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                deleteLayout.visibility = View.VISIBLE
                edit = false
                duplicate = false
                showSaveOptions = true
                signOutBattle = false
            }
            if (!isLessThanOneHour && holder.adapter.battleList[pos].isFavorite && holder.adapter.doDelete && !holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                deleteLayout.visibility = View.VISIBLE
                edit = true
                duplicate = false
                showUnSaveOptions = true
                signOutBattle = false
            }
            if (isLessThanOneHour && !holder.adapter.battleList[pos].isFavorite && holder.adapter.duplicateBattle) {
                edit = false
                duplicate = true
                showSaveOptions = true
                signOutBattle = true
            }
            if (isLessThanOneHour && holder.adapter.battleList[pos].isFavorite && holder.adapter.duplicateBattle) {
                edit = false
                duplicate = true
                showUnSaveOptions = true
                signOutBattle = true
            }
            if (!isLessThanOneHour && !holder.adapter.battleList[pos].isFavorite && holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                edit = false
                duplicate = false
                showSaveOptions = true
                signOutBattle = true
            }
            if (!isLessThanOneHour && holder.adapter.battleList[pos].isFavorite && holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                edit = false
                duplicate = false
                showUnSaveOptions = true
                signOutBattle = true
            }
            if (!isLessThanOneHour && !holder.adapter.battleList[pos].isFavorite && holder.adapter.reopenBattle && holder.adapter.duplicateBattle) {
                edit = false
                duplicate = true
                showSaveOptions = true
                signOutBattle = true
            }
            if (!isLessThanOneHour && holder.adapter.battleList[pos].isFavorite && holder.adapter.reopenBattle && holder.adapter.duplicateBattle) {
                edit = false
                duplicate = true
                showUnSaveOptions = true
                signOutBattle = true
            }
        }

        // Recomputed for both owner and visitor, so this overrides the false set in the visitor
        // branch.
        holder.adapter.owner = holder.adapter.userId == holder.adapter.session.userId
        // The brag handler is attached on every opening; its row's visibility is not changed in
        // this method.
        bragLayout.setOnClickListener(BragClickListener(this, pos, context, dialog))
        // After this block and the next, the invite row has a click handler only for the owner of
        // a battle flagged invitable. In every other case the row ends up hidden.
        if (holder.adapter.userId == holder.adapter.session.userId) {
            if (holder.adapter.invitebattle) {
                inviteLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        // battleId and userId are force-unwrapped at tap time and throw if null.
                        InviteFollower.InviteFollowerPopup(v, holder.adapter.battleId!!, holder.adapter.userId!!, Battle.getName(holder.adapter.battleList[pos]))
                    }
                })
            } else inviteLayout.visibility = View.VISIBLE
        } else inviteLayout.visibility = View.GONE

        if (holder.adapter.userId == holder.adapter.session.userId) {
            if (holder.adapter.invitebattle) {
                inviteLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        InviteFollower.InviteFollowerPopup(v, holder.adapter.battleId!!, holder.adapter.userId!!, Battle.getName(holder.adapter.battleList[pos]))
                    }
                })
            } else inviteLayout.visibility = View.GONE
        } else inviteLayout.visibility = View.GONE

        // The favorite state before the toggle is passed to the request, then the local flag is
        // flipped and the row's favorite marker shown without waiting for a reply.
        saveLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                VolleyHelper.setFavoriteBattle(context, holder.adapter.battleList[pos].battleId.toString(),
                        holder.adapter.session.userId.toString(), holder.adapter.battleList[pos].isFavorite)
                holder.adapter.battleList[pos].isFavorite = holder.adapter.battleList[pos].isFavorite.not()
                holder.favoriteBattle.visibility = View.VISIBLE
                dialog.dismiss()
            }
        })
        // These listener classes receive this object to reach the holder through outer, plus the
        // row views and dialog they update or dismiss.
        unSaveLayout.setOnClickListener(UnSaveClickListener(this, context, pos, unSaveLayout, saveLayout, dialog))
        blockUserLayout.setOnClickListener(BlockUserClickListener(this, pos, dialog, context))
        reportLayout.setOnClickListener(ReportClickListener(this, context, dialog))
        deleteLayout.setOnClickListener(DeleteClickListener(this, context, pos, dialog))
        copyLinkLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val url: String
                // The battle link is APP_URL followed by "battle/view?bid=" and the battle's
                // battleUid. The share handler below builds the same link.
                url = AppConfig.APP_URL + "battle/view?bid=" + holder.adapter.battleList[pos].battleUid
                Helper.copyAndPasteElement(holder.adapter.mContext.applicationContext, url, context.resources.getString(R.string.msg_copy_url_battle), "link")
                dialog.dismiss()
            }
        })
        shareLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val url: String
                url = AppConfig.APP_URL + "battle/view?bid=" + holder.adapter.battleList[pos].battleUid
                Helper.shareBattle(context, url, "", holder.adapter.battleList[pos])
                dialog.dismiss()
            }
        })
        editLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // edit is a captured local, so the tap reads its final value after onClick has
                // finished. The row can be visible while edit is false, and a tap then only shows
                // the cannot-edit toast.
                if (edit) {
                    dialog.dismiss()
                    val intent: Intent
                    intent = Intent(context, NewBattleEditActivity::class.java)
                    intent.putExtra("BattleUId", holder.adapter.battleList[pos].battleUid)
                    intent.putExtra("Battleid", holder.adapter.battleList[pos].battleId)
                    intent.putExtra("UserId", holder.adapter.battleList[pos].userId)
                    intent.putExtra("UserUniqueId", holder.adapter.session.userUid)
                    intent.putExtra("battleType", holder.adapter.battleList[pos].type)
                    context.startActivity(intent)
                } else Helper.showToast(context, context.resources.getString(R.string.can_not_edit), Toast.LENGTH_LONG)


            }
        })
        unpublishLayout.setOnClickListener(UnpublishClickListener(this, context, pos, unpublishLayout, dialog))
        publishLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Sends the status from before the change, then marks the battle published locally
                // (status 1) and swaps the publish row for unpublish. On a screen whose activity
                // class is named UnpublishedBattles, the battle is also removed from the list and
                // the adapter is refreshed.
                VolleyHelper.PublishUnpublishBattle(context, holder.adapter.battleList.get(pos).battleId.toString(),
                        holder.adapter.session.userId.toString(), holder.adapter.battleList[pos].status)
                holder.adapter.battleList[pos].status = 1
                publishLayout.visibility = View.GONE
                unpublishLayout.visibility = View.VISIBLE
                dialog.dismiss()
                if (context.javaClass.simpleName == "UnpublishedBattles") {
                    holder.adapter.battleList.remove(holder.adapter.battleList[pos])
                    holder.adapter.notifyDataSetChanged()
                }
            }
        })
        // When both percentages are present and totalMillis is 0, signOutBattle is recomputed as
        // true unless the owner's side leads. For example, 70/30 with ownerVote "1" gives false,
        // ownerVote "2" gives true, and a tie gives true. sideTwoPerc must be non-null whenever
        // sideOnePerc is, or the force-unwrap throws.
        val sideOnePercInt: Int? = holder.adapter.battleList[pos].sideOnePerc?.toInt()
        val sideTwoPercInt: Int? = holder.adapter.battleList[pos].sideTwoPerc?.toInt()
        if (sideOnePercInt != null && holder.adapter.totalMillis == 0L) {
            signOutBattle = !((sideOnePercInt > sideTwoPercInt!! && holder.adapter.battleList[pos].ownerVote.equals("1")) || (sideOnePercInt < sideTwoPercInt && holder.adapter.battleList[pos].ownerVote.equals("2")))
        }

        // signOutBattle is passed by value here, so the listener keeps the value from this point;
        // later changes to the local would not reach it.
        reopenLayout.setOnClickListener(ReopenClickListener(this, signOutBattle, dialog, context, pos))
        duplicateLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The analytics event is logged on every tap, including taps where duplication is
                // refused.
                val bundle = Bundle()
                bundle.putString("battle_title", holder.adapter.battleTitle)
                Helper.setFirebaseLogEvent("duplicate_battle", bundle)

                // duplicate is read at tap time. When allowed, the battle's images, statements,
                // lifetime, permission, topic, vote setting, title and type are passed so the
                // create screen starts prefilled.
                if (duplicate) {
                    dialog.dismiss()
                    val intent = Intent(context, NewCreateBattleActivity::class.java)
                    intent.putExtra("battle_first_image", holder.adapter.battleList[pos].firstImage)
                    intent.putExtra("battle_second_image", holder.adapter.battleList[pos].secondImage)
                    intent.putExtra("battle_first_statement", holder.adapter.battleList[pos].first_statement)
                    intent.putExtra("battle_second_statement", holder.adapter.battleList[pos].second_statement)
                    intent.putExtra("battle_name_lifeTime", holder.adapter.battleList[pos].lifeTime)
                    intent.putExtra("battle_name_permission", holder.adapter.battleList[pos].permName)
                    intent.putExtra("battle_name_topic", holder.adapter.battleList[pos].topicName)
                    intent.putExtra("battle_vote_status", holder.adapter.battleList[pos].voteNumber)
                    intent.putExtra("battle_title", Battle.getName(holder.adapter.battleList[pos]))
                    intent.putExtra("battle_type", holder.adapter.battleList[pos].type)
                    context.startActivity(intent)
                } else Helper.showToast(context, context.resources.getString(R.string.can_not_duplicate), Toast.LENGTH_LONG)


            }
        })

        // Groups are applied last, after every flag is settled. The owner groups show edit, copy,
        // share, reopen and duplicate whatever the edit and duplicate flags are; those flags only
        // decide whether a tap acts or shows a toast. Status 1 shows unpublish, status 2 shows
        // publish, and any other status shows neither.
        if (showUnSaveOptions) {
            unSaveLayout.visibility = View.VISIBLE
            editLayout.visibility = View.VISIBLE
            if (holder.adapter.userId == holder.adapter.session.userId) {
                if (holder.adapter.status != null && holder.adapter.status == 1) unpublishLayout.visibility = View.VISIBLE
                if (holder.adapter.status != null && holder.adapter.status == 2) publishLayout.visibility = View.VISIBLE
            }
            copyLinkLayout.visibility = View.VISIBLE
            shareLayout.visibility = View.VISIBLE
            reopenLayout.visibility = View.VISIBLE
            duplicateLayout.visibility = View.VISIBLE
        }
        if (showSaveOptions) {
            saveLayout.visibility = View.VISIBLE
            editLayout.visibility = View.VISIBLE
            if (holder.adapter.userId == holder.adapter.session.userId) {
                if (holder.adapter.status != null && holder.adapter.status == 1) unpublishLayout.visibility = View.VISIBLE
                if (holder.adapter.status != null && holder.adapter.status == 2) publishLayout.visibility = View.VISIBLE
            }
            copyLinkLayout.visibility = View.VISIBLE
            shareLayout.visibility = View.VISIBLE
            reopenLayout.visibility = View.VISIBLE
            duplicateLayout.visibility = View.VISIBLE
        }
        // A visitor gets block, report, copy link and share, plus the save or unsave row already
        // shown above.
        if (showVisitorOptions) {
            blockUserLayout.visibility = View.VISIBLE
            reportLayout.visibility = View.VISIBLE
            copyLinkLayout.visibility = View.VISIBLE
            shareLayout.visibility = View.VISIBLE
        }
    }
}
