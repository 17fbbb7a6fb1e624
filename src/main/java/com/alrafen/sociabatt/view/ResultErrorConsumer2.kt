/*
 * RxJava error consumer that prints the error's stack trace and nothing else.
 */
package com.alrafen.sociabatt.view

import io.reactivex.functions.Consumer

internal object ResultErrorConsumer2 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
