/*
 * Gives implementing classes a log tag taken from their simple class name cut to 23 characters,
 * and a companion helper that applies the same cut to any object.
 */
package com.quavarix.mianji.framework.logging

interface LoggerTagged {

    val loggerTag: String
        get() {
            val tag = javaClass.simpleName
            // Android log tags are limited to 23 characters
            return if (tag.length <= 23) tag else tag.substring(0, 23)
        }

    companion object LoggerTags {
        // The same rule as the default loggerTag, for classes that override it.
        fun tagOf(obj: Any): String = obj.javaClass.simpleName.take(23)
    }
}
