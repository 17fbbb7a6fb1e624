/*
 * Puts the screen into reply mode for a chosen comment. It shows the reply banner with the
 * author's full name and stores the author id, comment id and list position on the activity for
 * InsertCommentRequest. It also focuses the input and wires the dismiss button to
 * ClearReplyClickListener.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.CommentInterface
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User

class ReplyCommentListener(val activity: NewSingleBattleActivity) : CommentInterface {

    override fun replyProcess(reply: Reply, pos:Int) {

        activity.replyToUsername = activity.findViewById(R.id.replying_to_username)
        activity.replyToUsername?.text = reply?.user?.let { User.getFullName(it) }
        activity.replyToUserId = reply?.user?.id.toString()
        activity.replyToLayout = activity.findViewById(R.id.reply_layout)
        activity.replyToLayout?.visibility = View.VISIBLE
        activity.replyToInput?.requestFocus()
        // The keyboard is shown 200 ms later instead of right away, letting the focus request take
        // effect first.
        activity.replyToInput?.postDelayed(
            ShowReplyKeyboardRunnable(this), 200L
        )

        activity.commentParentId = reply?.id!!

        activity.commentPosition = pos

        activity.replyToDismiss = activity.findViewById(R.id.reply_dismiss)
        activity.replyToDismiss?.setOnClickListener(
            ClearReplyClickListener(this)
        )

    }
}
