/*
 * Holds one user as a Realm-stored object that is also Serializable, so the same type can be
 * persisted locally and carried inside the profile, friend and list results. The class is open and
 * every property has a default because Realm Kotlin models are subclassed and built through a
 * no-argument constructor. Each @JvmName fixes the Java getter and setter names.
 */
package com.quavarix.mianji.data.user.model

import com.quavarix.mianji.data.common.model.ImageModel

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class UserModel : RealmObject(), Serializable {

    /**
     * Realm primary key, so Realm treats each distinct id as one stored user.
     */
    @get:JvmName("getId")
    @set:JvmName("setId")
    @PrimaryKey var id: String? = null

    /**
     *  是否是资料不完整的临时用户
     */
    @get:JvmName("getProfileIncomplete")
    @set:JvmName("setProfileIncomplete")
    var profileIncomplete = false

    /**
     * 自己
     */
    @get:JvmName("getMe")
    @set:JvmName("setMe")
    var me: Boolean = false

    @get:JvmName("getBrief")
    @set:JvmName("setBrief")
    var brief: String? = null

    @get:JvmName("getNickname")
    @set:JvmName("setNickname")
    var nickname: String? = null

    @get:JvmName("getAvatarImage")
    @set:JvmName("setAvatarImage")
    var avatarImage: ImageModel? = null

    @get:JvmName("getBirthdayMillis")
    @set:JvmName("setBirthdayMillis")
    var birthdayMillis: Long? = null

    @get:JvmName("getAvatarCertStatus")
    @set:JvmName("setAvatarCertStatus")
    var avatarCertStatus: String? = null

    @get:JvmName("getFriend")
    @set:JvmName("setFriend")
    var friend: Boolean = false

    /**
     * Stored apart from birthdayMillis; nothing here derives one value from the other.
     */
    @get:JvmName("getAge")
    @set:JvmName("setAge")
    var age: Int? = null

    @get:JvmName("getBlock")
    @set:JvmName("setBlock")
    var block: Boolean = false


    /**
     * Kept separately from vip; the flag is not computed from this end time.
     */
    @get:JvmName("getVipEndTimestamp")
    @set:JvmName("setVipEndTimestamp")
    var vipEndTimestamp: Long? = null

    @get:JvmName("getVip")
    @set:JvmName("setVip")
    var vip: Boolean = false

    @get:JvmName("getZodiac")
    @set:JvmName("setZodiac")
    var zodiac: String? = null

    @get:JvmName("getLocation")
    @set:JvmName("setLocation")
    var location: String? = null

    @get:JvmName("getBanned")
    @set:JvmName("setBanned")
    var banned: Boolean = false

    /**
     * Defaults to true, unlike every other flag here, so a new instance allows replies.
     */
    @get:JvmName("getCanReply")
    @set:JvmName("setCanReply")
    var canReply: Boolean = true

    @get:JvmName("getOfficialUser")
    @set:JvmName("setOfficialUser")
    var officialUser: Boolean = false

}
