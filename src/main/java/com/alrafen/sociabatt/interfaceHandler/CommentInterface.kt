/*
 * Contract for handling a reply together with its list position.
 */
package com.alrafen.sociabatt.interfaceHandler

import com.alrafen.sociabatt.model.Reply

abstract interface CommentInterface {

    fun replyProcess(data: Reply, position: Int)
}
