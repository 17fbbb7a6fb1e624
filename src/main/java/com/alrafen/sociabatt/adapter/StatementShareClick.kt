package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Shares the public link of the battle of a statement row.
 */
internal class StatementShareClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by RowShareClick(holder.adapter)
