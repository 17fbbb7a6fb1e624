/*
 * Inserts a user picked from the mention list into the reply input and keeps the activity's
 * username-to-id mention map in step with the text. It hides the list first. If the map is within
 * AppConfig.MENTION_COUNT_LIMIT, it replaces the typed range with "@username ", whose name carries
 * a red background span. It then adds the user to the map and drops entries that
 * Helper.getMentionedUsername no longer finds in the text. Otherwise it shows a limit toast.
 */
package com.alrafen.sociabatt.view

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.MentionListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper

internal class MentionItemClickListener(val outer: LoadUsersResponseListener, private val adapter: MentionListAdapter) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

        val mentionUsername = adapter.getItem(position)
        val mentionUserId   = adapter.getUserId(position)
        outer.activity.getMentionListView()?.visibility = View.GONE

        if (Integer.valueOf(outer.activity.getUserMentionMap()?.size!!) <= AppConfig.MENTION_COUNT_LIMIT){
            val color = ContextCompat.getColor(outer.activity,R.color.main_red)
            val spannableStringBuilder = SpannableStringBuilder()
            // Span to set background color
            val backgroundSpan = BackgroundColorSpan(color)
            val spanStart = spannableStringBuilder.length
            spannableStringBuilder.append(mentionUsername)
            // SPAN_INCLUSIVE_EXCLUSIVE lets the highlight grow with text typed at the name's start
            // but not at its end.
            spannableStringBuilder.setSpan(
                backgroundSpan,
                spanStart,
                spannableStringBuilder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            val start   = Math.max(outer.position, 0)
            val end     = Math.max(outer.activity.replyToInput?.selectionEnd!!, 0)
            // Covers "@", the name and the trailing space: for "sam" (3 chars) it is 5, the whole
            // built text.
            val mentionEnd = 2+spannableStringBuilder.length

            // min and max order the range, so it works whichever of position and the cursor comes
            // first; e.g. position 4 and cursor 7 replace chars 4 to 7.
            outer.activity.replyToInput?.text!!.replace(
                Math.min(start, end),
                Math.max(start, end),
                SpannableStringBuilder("@").append(spannableStringBuilder).append(" "),0,mentionEnd
            )

            val usernames = Helper.getMentionedUsername(outer.activity.replyToInput?.text.toString(),outer.activity.getUserMentionMap())

            if (!outer.activity.getUserMentionMap()?.containsKey(mentionUsername)!!) {
                outer.activity.getUserMentionMap()?.put(mentionUsername,mentionUserId)
            }
            // Drop mentions no longer present in the text (iterate over a copy while removing)
            for ((key, value) in HashMap(outer.activity.getUserMentionMap()!!)) {
                if (!usernames.contains(key)) {
                    outer.activity.getUserMentionMap()?.remove(key)
                }
            }
        } else{
            Helper.showToast(AppController.getContext(),outer.activity.applicationContext.resources.getString(R.string.msg_tag_limit), Toast.LENGTH_LONG)
        }
    }
}
