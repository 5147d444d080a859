/*
 * Rethrows each stream error as an IllegalStateException carrying only its message.
 */
package com.quavarix.mianji.ui.media.picker

import rx.functions.Action1

internal object ErrorHandler : Action1<Throwable> {
    override fun call(throwable: Throwable?) {
        throw IllegalStateException(throwable!!.message!!.toString())
    }
}
