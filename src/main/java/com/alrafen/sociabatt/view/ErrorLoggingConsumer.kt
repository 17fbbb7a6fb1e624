/*
 * Reports RxJava errors by printing their stack trace; null throwables are ignored.
 */
package com.alrafen.sociabatt.view

import io.reactivex.functions.Consumer

object ErrorLoggingConsumer: Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        throwable?.printStackTrace()
    }
}
