package com.quavarix.mianji.framework.logging

interface LoggerTagged {

    val loggerTag: String
        get() {
            val tag = javaClass.simpleName
            // Android log tags are limited to 23 characters
            return if (tag.length <= 23) tag else tag.substring(0, 23)
        }
}
