/*
 * Ignores both link-preview callbacks: success and error results are dropped without action.
 */
package com.alrafen.sociabatt.utilities

import io.github.ponnamkarthik.richlinkpreview.ViewListener

class RichLinkViewListener : ViewListener {
    override fun onSuccess(status: Boolean) {}
    override fun onError(e: Exception?) {}
}
