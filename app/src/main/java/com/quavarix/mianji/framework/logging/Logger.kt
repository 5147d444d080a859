package com.quavarix.mianji.framework.logging

// Logging is disabled; the message is never evaluated.
inline fun LoggerTagged.log(message: () -> Any) {

}

// The same no-op, for callers that name the tagged object explicitly.
@JvmName("logFor")
inline fun log(tagged: LoggerTagged, message: () -> Any) {
}
