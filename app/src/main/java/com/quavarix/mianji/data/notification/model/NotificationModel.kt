/*
 * Notification data: the type is required, while the jump URL and sender id may be null.
 */
package com.quavarix.mianji.data.notification.model

data class NotificationModel(val type: String, val jumpUrl: String?, val fromUserId: String?) {
}
