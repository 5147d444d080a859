/*
 * Chat message stored by Realm, holding text, links, sender, image and red-envelope fields. The
 * class is open because Realm requires subclassable models. Fields marked Ignore exist only in
 * memory and come back null when a message is read from the database.
 */
package com.quavarix.mianji.data.chat.model

import com.quavarix.mianji.constants.sendSuccess
import com.quavarix.mianji.data.common.model.ImageModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.data.video.model.VideoCallModel

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class ChatMessageModel : RealmObject() {
    var id: String? = null
    var text: String? = null
    var createTimeMillis: Long = 0
    /**
     * A new message starts in the sendSuccess state until code sets another.
     */
    var state: String = sendSuccess
    var sender: UserModel? = null

    //text 部分
    var links: RealmList<LinksModel> = RealmList()

    var image: ImageModel? = null

    //发送消息的tempkey，不存入数据库
    @Ignore
    var tempKey: String? = null

    /**
     * Like tempKey, videoCall is kept only in memory, so Realm never saves it.
     */
    @Ignore
    var videoCall: VideoCallModel? = null

    var type: String? = null
    var redEnvelopeRedEnvelopeRequestMessage: String? = null
    var redEnvelopeRedEnvelopeRequestPrice:Float = 0F
    var redEnvelopeRedEnvelopeSenderId:String? = null

    var notice: String? = null
    var title: String? = null

    var localImagePath: String? = null
}
