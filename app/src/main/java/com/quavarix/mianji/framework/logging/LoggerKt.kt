package com.quavarix.mianji.framework.logging

// Logging is disabled; the message is never evaluated.
inline fun LoggerTagged.log(message: () -> Any) {

}
