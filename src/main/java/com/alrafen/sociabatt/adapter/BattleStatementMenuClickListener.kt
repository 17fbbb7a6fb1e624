/*
 * Builds and shows the options bottom sheet for one battle row when its menu view is tapped, and
 * wires up each action in it. onClick reads the row position from the view tag. It copies that
 * battle's id, owner, status and title into fields on the adapter, then derives flags from the end
 * date, the extension date and the vote split. Those flags, together with whether the viewer owns
 * the battle and whether it is saved, decide which rows are shown and whether edit, duplicate and
 * reopen are allowed. Some actions go to separate listener classes that receive this object, whose
 * outer property returns the holder; the rest run inline and update the list item and adapter
 * directly.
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

/** Opens the options bottom sheet of a battle and decides which of its actions are shown. */
internal class BattleStatementMenuClickListener(val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener, BattleMenuClickListener {
    /**
     * Gives the separate action listeners created in onClick access to the view holder, since they
     * receive this object rather than the holder itself.
     */
    override val outer get() = holder

    /**
     * The tapped view's tag must hold the adapter position as an Int, or the cast below throws.
     * Each tap rebuilds everything: a new dialog, freshly derived flags and new click listeners
     * for every row.
     */
    override fun onClick(v: View) {
        val bottomSheetView: View
        val mBottomSheetDialog: BottomSheetDialog
        val context: Context
        // Above KitKat, the tapped view's own context is cast to AppCompatActivity. On older
        // versions, the root view's context is cast to Activity. Either cast throws if the context
        // is not that kind of activity. Both paths inflate the same sheet layout, and the chosen
        // context is used for every later request, toast and intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val activity = v.context as AppCompatActivity
            val currentMContext: Context = v.context
            mBottomSheetDialog = BottomSheetDialog(activity)
            bottomSheetView = activity.layoutInflater
                .inflate(R.layout.fragment_bottom_sheet, null)
            context = currentMContext
        } else {
            val activity = v.rootView.context as Activity
            val currentMContext: Context = v.rootView.context
            mBottomSheetDialog = BottomSheetDialog(activity)
            bottomSheetView = activity.layoutInflater
                .inflate(R.layout.fragment_bottom_sheet, null)
            context = currentMContext
        }
        mBottomSheetDialog.setContentView(bottomSheetView)
        mBottomSheetDialog.show()
        val linearLayoutUnSaveBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutUnSaveBattle)
        val linearLayoutSaveBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutSaveBattle)
        val linearLayoutDeleteBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutDeleteBattle)
        val linearLayoutEditBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutEditBattle)
        val linearLayoutUnpublishBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutUnpublishBattle)
        val linearLayoutPublishBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutPublishBattle)
        val linearLayoutCopyLinkBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutCopyLinkBattle)
        val linearLayoutShareBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutShareBattle)
        val linearLayoutReopenBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutReopenBattle)
        val linearLayoutDuplicateBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutDuplicateBattle)
        val linearLayoutBlockUser: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutBlockUser)
        val linearLayoutReportBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutReportBattle)
        // bragmenu
        val linearLayoutBragBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutBragBattle)
        // invite
        val linearLayoutInviteBattle: ConstraintLayout = bottomSheetView.findViewById(R.id.linearLayoutInviteBattle)
        // These twelve action rows start hidden, so only the rows that the rules below switch on
        // appear. The brag and invite rows are not in this list: brag keeps the visibility its
        // layout gives it, and invite is hidden further down when it does not apply.
        linearLayoutUnSaveBattle.visibility = View.GONE
        linearLayoutSaveBattle.visibility = View.GONE
        linearLayoutDeleteBattle.visibility = View.GONE
        linearLayoutEditBattle.visibility = View.GONE
        linearLayoutUnpublishBattle.visibility = View.GONE
        linearLayoutPublishBattle.visibility = View.GONE
        linearLayoutCopyLinkBattle.visibility = View.GONE
        linearLayoutShareBattle.visibility = View.GONE
        linearLayoutReopenBattle.visibility = View.GONE
        linearLayoutDuplicateBattle.visibility = View.GONE
        linearLayoutBlockUser.visibility = View.GONE
        linearLayoutReportBattle.visibility = View.GONE
        // The adapter fields written here describe the tapped battle for the rest of this call and
        // stay on the adapter afterwards. The flags are reset first because the adapter is shared
        // by every row and would otherwise carry values from the previous tap. winningBattle and
        // invitebattle are not reset here.
        val position = v.tag as Int
        holder.adapter.userId = holder.adapter.battleList[position].userId
        holder.adapter.battleId = holder.adapter.battleList[position].battleId
        holder.adapter.status = holder.adapter.battleList[position].status
        holder.adapter.battleTitle = Battle.getName(holder.adapter.battleList[position])
        holder.adapter.doDelete = false
        holder.adapter.reopenBattle = false
        holder.adapter.duplicateBattle = false
        holder.adapter.bragBattle = false
        holder.adapter.draw = false
        // True only for exactly one vote. It decides which of the owner override checks further
        // down can match.
        val oneVotes = holder.adapter.battleList[position].votesCount == 1
        val simpleDateFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
        try {
            // The end date is converted to local time, parsed with the app pattern and compared
            // with now. There are three outcomes. A battle that is still running and was never
            // extended (extension date equal to the all-zero string) allows delete and invite. A
            // battle that is still running but was extended allows invite only. An ended battle
            // allows reopen, duplicate and brag, but not invite. If parsing fails, the exception
            // is only printed and the reset flags stay false, while invitebattle keeps its old
            // value.
            val date = simpleDateFormat.parse(Helper.convertInLocalTime(holder.adapter.battleList[position].endDate))
            if (date.compareTo(Date()) > 0 && holder.adapter.battleList[position].dateAfterExtend == "0000-00-00 00:00:00") {
                holder.adapter.doDelete = true
                holder.adapter.reopenBattle = false
                holder.adapter.duplicateBattle = false
                holder.adapter.invitebattle = true
            } else if (date.compareTo(Date()) > 0 && holder.adapter.battleList[position].dateAfterExtend != "0000-00-00 00:00:00") {
                holder.adapter.doDelete = false
                holder.adapter.duplicateBattle = false
                holder.adapter.reopenBattle = false
                holder.adapter.invitebattle = true
            } else {
                holder.adapter.doDelete = false
                holder.adapter.reopenBattle = true
                holder.adapter.duplicateBattle = true
                holder.adapter.bragBattle = true
                holder.adapter.invitebattle = false
                // Missing percentages count as 0. Example: 70 against 30 with ownerVote "1" sets
                // winningBattle true, while the same split with ownerVote "2" sets it false. An
                // equal split, or an ownerVote other than "1" or "2", leaves winningBattle
                // unchanged; an equal split also sets draw.
                val sideOnePercInt: Int = holder.adapter.battleList[position].sideOnePerc?.toInt() ?: 0
                val sideTwoPercInt: Int = holder.adapter.battleList[position].sideTwoPerc?.toInt() ?:0
                if (sideOnePercInt > sideTwoPercInt && holder.adapter.battleList[position].ownerVote == "1") {
                    // find the owner winning round
                    holder.adapter.winningBattle = true
                } else if (sideOnePercInt < sideTwoPercInt && holder.adapter.battleList[position].ownerVote == "2") {
                    holder.adapter.winningBattle = true
                } else if ((sideOnePercInt > sideTwoPercInt && holder.adapter.battleList[position].ownerVote == "2")
                    || (sideOnePercInt < sideTwoPercInt && holder.adapter.battleList[position].ownerVote == "1")) {
                    holder.adapter.winningBattle = false
                }
                if (sideOnePercInt == sideTwoPercInt) {
                    // draw
                    holder.adapter.draw = true
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Which groups of actions are shown and which actions are allowed
        var boolSaveBattle: Int
        // The three Int switches choose which groups of rows the final pass shows, where 1 shows a
        // group and 0 leaves it hidden. The edit and duplicate handlers read the wish flags when
        // tapped, and wishReopen is handed to the reopen listener.
        var boolOtherBattle: Int
        var wishEdit: Boolean
        var boolUnSaveBattle: Int
        var wishDuplicate: Boolean
        var wishReopen: Boolean
        // First pass for the owner. The condition !doDelete || reopenBattle is true for every
        // battle except a running, never-extended one. That one gets the delete row and wishEdit
        // true; all others take reopen and duplicate permission straight from the date flags.
        // Saved battles use the unsave group and unsaved ones the save group.
        if (holder.adapter.userId == holder.adapter.session.userId) { // Own BattleobjectList
            if (holder.adapter.battleList[position].isFavorite) {
                if (!holder.adapter.doDelete || holder.adapter.reopenBattle) {
                    wishReopen = holder.adapter.reopenBattle
                    wishDuplicate = holder.adapter.duplicateBattle
                    wishEdit = false
                    boolUnSaveBattle = 1
                    boolSaveBattle = 0
                    boolOtherBattle = 0
                } else {
                    linearLayoutDeleteBattle.visibility = View.VISIBLE
                    wishEdit = true
                    wishDuplicate = false
                    boolUnSaveBattle = 1
                    boolSaveBattle = 0
                    boolOtherBattle = 0
                    wishReopen = false
                }
            } else {
                if (!holder.adapter.doDelete || holder.adapter.reopenBattle) {
                    wishReopen = holder.adapter.reopenBattle
                    wishDuplicate = holder.adapter.duplicateBattle
                    wishEdit = false
                    boolUnSaveBattle = 0
                    boolSaveBattle = 1
                    boolOtherBattle = 0
                } else {
                    linearLayoutDeleteBattle.visibility = View.VISIBLE
                    wishEdit = true
                    wishDuplicate = false
                    boolUnSaveBattle = 0
                    boolSaveBattle = 1
                    boolOtherBattle = 0
                    wishReopen = false
                }
            }
        } else {
            // For someone else's battle, only the save or unsave row that matches isFavorite is
            // offered, plus the other-user group. Nothing may be edited, duplicated or reopened.
            wishEdit = false
            holder.adapter.owner = false
            if (holder.adapter.battleList[position].isFavorite) {
                linearLayoutUnSaveBattle.visibility = View.VISIBLE
            } else {
                linearLayoutSaveBattle.visibility = View.VISIBLE
            }
            wishDuplicate = false
            boolUnSaveBattle = 0
            boolSaveBattle = 0
            boolOtherBattle = 1
            wishReopen = false
        }
        // Second pass for the owner, which overrides the first according to the vote count.
        // Example: a running, never-extended battle whose vote count is not one keeps the delete
        // row, but wishEdit ends false when it is unsaved and true when it is saved. An ended
        // battle ends with wishDuplicate and wishReopen true whatever its vote count. A running
        // battle with exactly one vote matches none of these checks and keeps the first-pass
        // result.
        if (holder.adapter.userId == holder.adapter.session.userId) { // Own BattleobjectList
            if (!oneVotes && !holder.adapter.battleList[position].isFavorite && holder.adapter.doDelete && !holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                linearLayoutDeleteBattle.visibility = View.VISIBLE
                wishEdit = false
                wishDuplicate = false
                boolSaveBattle = 1
                wishReopen = false
            }
            if (!oneVotes && holder.adapter.battleList[position].isFavorite && holder.adapter.doDelete && !holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                linearLayoutDeleteBattle.visibility = View.VISIBLE
                wishDuplicate = false
                wishEdit = true
                boolUnSaveBattle = 1
                wishReopen = false
            }
            if (oneVotes && !holder.adapter.battleList[position].isFavorite && holder.adapter.duplicateBattle) {
                wishDuplicate = true
                wishEdit = false
                boolSaveBattle = 1
                wishReopen = true
            }
            if (oneVotes && holder.adapter.battleList[position].isFavorite && holder.adapter.duplicateBattle) {
                wishDuplicate = true
                wishEdit = false
                boolUnSaveBattle = 1
                wishReopen = true
            }
            if (!oneVotes && !holder.adapter.battleList[position].isFavorite && holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                wishDuplicate = false
                wishEdit = false
                boolSaveBattle = 1
                wishReopen = true
            }
            if (!oneVotes && holder.adapter.battleList[position].isFavorite && holder.adapter.reopenBattle && !holder.adapter.duplicateBattle) {
                wishDuplicate = false
                wishEdit = false
                boolUnSaveBattle = 1
                wishReopen = true
            }
            if (!oneVotes && !holder.adapter.battleList[position].isFavorite && holder.adapter.reopenBattle && holder.adapter.duplicateBattle) {
                wishDuplicate = true
                wishEdit = false
                boolSaveBattle = 1
                wishReopen = true
            }
            if (!oneVotes && holder.adapter.battleList[position].isFavorite && holder.adapter.reopenBattle && holder.adapter.duplicateBattle) {
                wishDuplicate = true
                wishEdit = false
                boolUnSaveBattle = 1
                wishReopen = true
            }
            holder.adapter.owner = true
        }
        // The brag listener is attached for every battle and every viewer. This method never
        // changes whether the brag row is visible.
        linearLayoutBragBattle.setOnClickListener(BragClickListener(this, position, context, mBottomSheetDialog))
        // Invite is offered only to the owner, and only when invitebattle is set, which the date
        // check does for battles that have not yet ended. The popup takes the battle id and owner
        // id from the adapter fields written at the start of onClick.
        if (holder.adapter.userId == holder.adapter.session.userId) {
            if (!holder.adapter.invitebattle) {
                linearLayoutInviteBattle.setVisibility(View.GONE)
            } else {
                linearLayoutInviteBattle.setOnClickListener {
                    val activity: AppCompatActivity = v.context as AppCompatActivity
                    mBottomSheetDialog.dismiss()
                    InviteFollower.InviteFollowerPopup(v,holder.adapter.battleId!!,holder.adapter.userId!!,Battle.getName(holder.adapter.battleList[position]))
                }
            }
        } else {
            linearLayoutInviteBattle.setVisibility(View.GONE)
        }
        // The server call receives the favorite state before it is flipped locally. The row's
        // favorite marker is made visible after the flip.
        linearLayoutSaveBattle.setOnClickListener {
            VolleyHelper.setFavoriteBattle(context, holder.adapter.battleList[position].battleId.toString(), holder.adapter.session.userId.toString(), holder.adapter.battleList[position].isFavorite)
            holder.adapter.battleList[position].isFavorite = !holder.adapter.battleList[position].isFavorite
            holder.favoriteBattle.visibility = View.VISIBLE
            mBottomSheetDialog.dismiss()
        }
        linearLayoutUnSaveBattle.setOnClickListener(UnSaveClickListener(this,context,position,linearLayoutUnSaveBattle,linearLayoutSaveBattle,mBottomSheetDialog))
        // Sends the current status to the server, then sets it to 2 locally. Outside the activity
        // whose class simple name is UnpublishedBattles, the item is removed from the list and the
        // whole adapter is refreshed; on that screen it stays in place.
        linearLayoutUnpublishBattle.setOnClickListener {
            VolleyHelper.PublishUnpublishBattle(context, holder.adapter.battleList[position].battleId.toString(), holder.adapter.session.userId.toString(), holder.adapter.battleList[position].status)
            holder.adapter.battleList[position].status = 2
            linearLayoutUnpublishBattle.visibility = View.GONE
            mBottomSheetDialog.dismiss()
            if (context.javaClass.simpleName != "UnpublishedBattles") {
                holder.adapter.battleList.remove(holder.adapter.battleList[position])
                holder.adapter.notifyDataSetChanged()
            }
        }
        // Mirror of unpublish: sends the current status and sets it to 1 locally. This time the
        // item is removed only when the activity's class simple name is UnpublishedBattles.
        linearLayoutPublishBattle.setOnClickListener {
            VolleyHelper.PublishUnpublishBattle(context, holder.adapter.battleList[position].battleId.toString(), holder.adapter.session.userId.toString(), holder.adapter.battleList[position].status)
            holder.adapter.battleList[position].status = 1
            linearLayoutPublishBattle.visibility = View.GONE
            linearLayoutUnpublishBattle.visibility = View.VISIBLE
            mBottomSheetDialog.dismiss()
            if (context.javaClass.simpleName == "UnpublishedBattles") {
                holder.adapter.battleList.remove(holder.adapter.battleList[position])
                holder.adapter.notifyDataSetChanged()
            }
        }
        linearLayoutBlockUser.setOnClickListener(BlockUserClickListener(this,position,mBottomSheetDialog,context))
        linearLayoutReportBattle.setOnClickListener(ReportClickListener(this,context,mBottomSheetDialog))
        linearLayoutDeleteBattle.setOnClickListener(DeleteClickListener(this,context,position,mBottomSheetDialog))
        // Copy and share build the same link from the app base URL and the battle's uid. Copy
        // passes the adapter's application context to the clipboard helper and uses the sheet's
        // context only for the message text.
        linearLayoutCopyLinkBattle.setOnClickListener {
            val url = AppConfig.APP_URL + "battle/view?bid=" + holder.adapter.battleList[position].battleUid
            Helper.copyAndPasteElement(holder.adapter.mContext.applicationContext, url, context.resources.getString(R.string.msg_copy_url_battle), "link")
            mBottomSheetDialog.dismiss()
        }
        linearLayoutShareBattle.setOnClickListener {
            val battleUrl = AppConfig.APP_URL + "battle/view?bid=" + holder.adapter.battleList[position].battleUid
            Helper.shareBattle(context, battleUrl,"",holder.adapter.battleList[position])
            mBottomSheetDialog.dismiss()
        }
        // The lambda reads wishEdit when the row is tapped, which is after onClick has returned,
        // so it sees the final value computed above. The edit row can be visible while wishEdit is
        // false; tapping it then only shows the can-not-edit toast.
        linearLayoutEditBattle.setOnClickListener {
            if (wishEdit == true) {
                mBottomSheetDialog.dismiss()
                val intent: Intent = Intent(context, NewBattleEditActivity::class.java)
                intent.putExtra("BattleUId", holder.adapter.battleList[position].battleUid)
                intent.putExtra("Battleid", holder.adapter.battleList[position].battleId)
                intent.putExtra("UserId", holder.adapter.battleList[position].userId)
                intent.putExtra("UserUniqueId", holder.adapter.session.userUid)
                intent.putExtra("battleType", holder.adapter.battleList[position].type)
                context.startActivity(intent)
            } else {
                Helper.showToast(context, context.resources.getString(R.string.can_not_edit), Toast.LENGTH_LONG)
            }
        }
        // Code of Reopen BattleobjectList
        val sideOnePercInt: Int? = holder.adapter.battleList[position].sideOnePerc?.toInt()
        val sideTwoPercInt: Int? = holder.adapter.battleList[position].sideTwoPerc?.toInt()
        // When the first percentage is present and the adapter's totalMillis is 0, wishReopen is
        // recomputed from the vote split alone, replacing the earlier value. The result is false
        // only when the owner's side is strictly ahead. Example: 60 to 40 with ownerVote "1" gives
        // false, 40 to 60 with ownerVote "1" gives true, and 50 to 50 gives true.
        if (sideOnePercInt != null && holder.adapter.totalMillis == 0L) {
            wishReopen = (
                    !(sideOnePercInt > sideTwoPercInt!! && holder.adapter.battleList[position].ownerVote == "1")
                            && !(sideOnePercInt < sideTwoPercInt && holder.adapter.battleList[position].ownerVote == "2")
                    )
        }
        // wishReopen is passed here as a plain value, so it has to be settled before this line;
        // later changes would not reach the listener.
        linearLayoutReopenBattle.setOnClickListener(ReopenClickListener(this,wishReopen, mBottomSheetDialog,context,position))
        linearLayoutDuplicateBattle.setOnClickListener {
            // The analytics event is logged on every tap, before the permission check, so refused
            // duplicates are counted as well.
            val params = Bundle()
            params.putString("battle_title", holder.adapter.battleTitle)
            Helper.setFirebaseLogEvent("duplicate_battle", params)
            if (wishDuplicate == true) {
                mBottomSheetDialog.dismiss()
                // The new-battle screen is prefilled with this battle's images, statements,
                // lifetime, permission, topic, vote setting, title and type.
                val intent: Intent = Intent(context, NewCreateBattleActivity::class.java)
                intent.putExtra("battle_first_image", holder.adapter.battleList[position].firstImage)
                intent.putExtra("battle_second_image", holder.adapter.battleList[position].secondImage)
                intent.putExtra("battle_first_statement", holder.adapter.battleList[position].first_statement)
                intent.putExtra("battle_second_statement", holder.adapter.battleList[position].second_statement)
                intent.putExtra("battle_name_lifeTime", holder.adapter.battleList[position].lifeTime)
                intent.putExtra("battle_name_permission", holder.adapter.battleList[position].permName)
                intent.putExtra("battle_name_topic", holder.adapter.battleList[position].topicName)
                intent.putExtra("battle_vote_status", holder.adapter.battleList[position].voteNumber)
                intent.putExtra("battle_title", Battle.getName(holder.adapter.battleList[position]))
                intent.putExtra("battle_type", holder.adapter.battleList[position].type)
                context.startActivity(intent)
            } else {
                Helper.showToast(context, context.resources.getString(R.string.can_not_duplicate), Toast.LENGTH_LONG)
            }
        }
        // Final visibility pass. Either save group shows edit, copy, share, reopen and duplicate.
        // For the owner it also shows unpublish when status is 1 and publish when status is 2; any
        // other status shows neither. Nothing here hides a row, so rows revealed earlier, such as
        // delete or save, stay visible.
        if (boolUnSaveBattle != 0) {
            linearLayoutUnSaveBattle.setVisibility(View.VISIBLE)
            linearLayoutEditBattle.setVisibility(View.VISIBLE)
            if (holder.adapter.userId == holder.adapter.session.userId) { // Own BattleobjectList
                if (holder.adapter.status != null) {
                    if (holder.adapter.status == 1) {
                        linearLayoutUnpublishBattle.setVisibility(View.VISIBLE)
                    }
                    if (holder.adapter.status == 2) {
                        linearLayoutPublishBattle.setVisibility(View.VISIBLE)
                    }
                }
            }
            linearLayoutCopyLinkBattle.setVisibility(View.VISIBLE)
            linearLayoutShareBattle.setVisibility(View.VISIBLE)
            linearLayoutReopenBattle.setVisibility(View.VISIBLE)
            linearLayoutDuplicateBattle.setVisibility(View.VISIBLE)
        }
        // Same rows as the unsave group above, except that the save row is shown instead of the
        // unsave row.
        if (boolSaveBattle != 0) {
            linearLayoutSaveBattle.setVisibility(View.VISIBLE)
            linearLayoutEditBattle.setVisibility(View.VISIBLE)
            if (holder.adapter.userId == holder.adapter.session.userId) { // Own BattleobjectList
                if (holder.adapter.status != null) {
                    if (holder.adapter.status == 1) {
                        linearLayoutUnpublishBattle.setVisibility(View.VISIBLE)
                    }
                    if (holder.adapter.status == 2) {
                        linearLayoutPublishBattle.setVisibility(View.VISIBLE)
                    }
                }
            }
            linearLayoutCopyLinkBattle.setVisibility(View.VISIBLE)
            linearLayoutShareBattle.setVisibility(View.VISIBLE)
            linearLayoutReopenBattle.setVisibility(View.VISIBLE)
            linearLayoutDuplicateBattle.setVisibility(View.VISIBLE)
        }
        // The other-user group adds block, report, copy and share. It leaves out edit, reopen,
        // duplicate and the publish rows.
        if (boolOtherBattle != 0) {
            linearLayoutBlockUser.setVisibility(View.VISIBLE)
            linearLayoutReportBattle.setVisibility(View.VISIBLE)
            linearLayoutCopyLinkBattle.setVisibility(View.VISIBLE)
            linearLayoutShareBattle.setVisibility(View.VISIBLE)
        }
    }
}
