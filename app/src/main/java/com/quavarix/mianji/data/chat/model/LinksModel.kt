/*
 * Link record stored by Realm, with url, urlType, and start and length that both start at 0.
 */
package com.quavarix.mianji.data.chat.model

import io.realm.RealmObject

open class LinksModel : RealmObject() {
    var urlType: String? = null
    var url: String? = null
    var start: Int = 0
    var length: Int = 0
}
