/*
 * A serializable Realm object that wraps one URL template string, which defaults to empty.
 */
package com.quavarix.mianji.data.common.model

import io.realm.RealmObject

import java.io.Serializable

open class UrlTemplate : RealmObject, Serializable {
    open var string: String = ""

    constructor() : super()

    constructor(value: String) : super() {
        string = value
    }
}
