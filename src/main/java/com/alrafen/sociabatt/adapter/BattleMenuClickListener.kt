package com.alrafen.sociabatt.adapter

import android.widget.ImageView

/**
 * The options sheet of a feed row, statement or image, as the actions it opens read it: [outer] is
 * the row's holder, whose own [Row.outer] is the adapter of the list.
 */
interface BattleMenuClickListener {
    val outer: Row

    /**
     * A row holder of [BattlesListAdapter]: the adapter it belongs to, and the marker shown while
     * its battle is saved.
     */
    interface Row {
        val outer: BattlesListAdapter
        var favoriteBattle: ImageView
    }
}
