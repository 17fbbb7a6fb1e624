package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Vote for the second statement of a feed row, the row twin of [VoteClickListener]: the flow of
 * [StatementFirstClick] with side 2.
 */
internal class StatementSecondClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by StatementFirstClick(holder, 2)
