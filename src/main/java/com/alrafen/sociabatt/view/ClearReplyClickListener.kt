/*
 * Hides the reply-to banner and resets the comment parent id to 0, so the next comment is posted
 * top-level.
 */
package com.alrafen.sociabatt.view

import android.view.View

internal class ClearReplyClickListener(val outer: ReplyCommentListener): View.OnClickListener {
    override fun onClick(v: View?) {
        outer.activity.replyToLayout?.visibility = View.GONE
        outer.activity.commentParentId = 0
    }
}
