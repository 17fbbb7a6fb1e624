// Stand-in for the Rollbar error-reporting SDK, which no registry serves here: init() accepts the context and
// reports nothing.
package com.rollbar.android

import android.content.Context

object Rollbar {

    @JvmStatic
    fun init(context: Context) {
    }
}
