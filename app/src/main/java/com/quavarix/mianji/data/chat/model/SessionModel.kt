/*
 * Chat session stored by Realm and keyed by a unique id, holding its user, creation time, unread
 * count and an ordered RealmList of messages.
 */
package com.quavarix.mianji.data.chat.model

import com.quavarix.mianji.data.user.model.UserModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SessionModel : RealmObject() {
    @PrimaryKey var id: String? = null
    var user: UserModel? = null
    var createTimeMillis: Long = 0
    var unreadMessageCount: Int = 0

    var messages: RealmList<ChatMessageModel> = RealmList()
}
