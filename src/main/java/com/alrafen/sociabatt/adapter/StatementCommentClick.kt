package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the battle's page, where its comments are read and written, from the comment icon of a
 * statement row.
 */
internal class StatementCommentClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by RowBattlePageClick(holder.adapter)
