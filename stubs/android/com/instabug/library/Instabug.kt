// Stand-in for the Instabug bug-reporting SDK, which no registry serves here: no reporting UI; Builder.build()
// only keeps the application context, which getApplicationContext() then returns to the app's helpers.
package com.instabug.library

import android.app.Application
import android.content.Context
import com.instabug.library.invocation.InstabugInvocationEvent

object Instabug {

    @Volatile
    private var applicationContext: Context? = null

    @JvmStatic
    fun getApplicationContext(): Context? = applicationContext

    class Builder(private val application: Application, private val token: String) {

        fun setInvocationEvents(vararg events: InstabugInvocationEvent): Builder = this

        fun build() {
            applicationContext = application.applicationContext ?: application
        }
    }
}
