/*
 * Realm transaction that points a user's avatar at a local image file and creates the avatar image
 * object the first time one is needed.
 */
package com.quavarix.mianji.ui.media.activity

import com.quavarix.mianji.data.common.model.ImageModel
import com.quavarix.mianji.data.user.model.UserModel
import io.realm.Realm
import java.io.File

internal class AvatarImageUpdater(private val model: UserModel, private val file: File, private val activity: CameraActivity) : Realm.Transaction {

    override fun execute(realm: Realm): Unit {
        if (model.avatarImage == null) {
            model.avatarImage = realm.createObject(ImageModel::class.java)
        }
        model.avatarImage?.localImagePath = "file://" + file.path
    }
}
