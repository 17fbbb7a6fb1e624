/*
 * Base for list rows, whose type constant tells header rows from content rows.
 */
package com.alrafen.sociabatt.listItem

abstract class ListItem {

    abstract val type: Int

    companion object {

        const val TYPE_HEADER = 0
        const val TYPE_CONTENT = 1
    }
}
