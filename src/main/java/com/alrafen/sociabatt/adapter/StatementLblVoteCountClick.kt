package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the vote list of the battle from the votes label of a statement row; the host screen's
 * name goes as nameActivity.
 */
internal class StatementLblVoteCountClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by RowVoteListClick(holder.adapter)
