package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the battle's page, where its comments are read and written, from the comments label of a
 * statement row.
 */
internal class StatementLblRepliesClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by RowBattlePageClick(holder.adapter)
