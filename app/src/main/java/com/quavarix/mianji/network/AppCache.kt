/*
 * Stores app state in two places: plain strings and Gson-serialized models go to the default
 * shared preferences, while users, sessions and chat messages go to the default Realm. Saving
 * messages skips ids that are already stored and groups the rest by sender id, so each sender gets
 * one session whose id equals that user's id. getCurrentUser finds the user through the id stored
 * in preferences, so it returns null until that key is written. Each Realm write opens its own
 * instance and closes it once the transaction ends.
 */
package com.quavarix.mianji.network

import com.google.gson.Gson
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import io.realm.Realm
import io.realm.RealmObject
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.runOnUiThread

class AppCache : LoggerTagged {
    private val networkStore by lazy { NetworkModule() }
    val defaultSharedPreferences by lazy { AppApplication.instance.defaultSharedPreferences }

    fun putString(key: String, value: String?) {
        defaultSharedPreferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return defaultSharedPreferences.getString(key, null)
    }

    fun <T : Any> putModelAsJson(key: String, model: T) {
        // The key gets the model's fully qualified class name appended, so key "me" with a
        // UserModel is stored under "me-com.quavarix.mianji.data.user.model.UserModel", and the
        // same key can hold one value for each model type.
        defaultSharedPreferences.edit()
                .putString("$key-${model.javaClass.name}", Gson().toJson(model))
                .apply()
    }

    fun <T : RealmObject> saveRealmModel(realmModel: T) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            r.copyToRealmOrUpdate(realmModel)
        }
        realm.close()
    }

    fun getCurrentUser(realm: Realm): UserModel? {
        val userId = getString(currentUserIdKey)
        // The comparison is true for a null id (null != false) as well as for an empty one, so
        // both return null without querying.
        return if (userId?.isEmpty() != false) {
            null
        } else {
            realm.where(UserModel::class.java).equalTo("id", userId).findFirst()
        }
    }

    // Stores messages not yet saved, appending them to the session of their sender.
    fun saveMessageModel(messageList: List<ChatMessageModel>, callback: (() -> Unit)? = null) {
        // The Realm is opened on the main thread because the async transaction posts its success
        // and error callbacks back to the opening thread, and that is where the instance is
        // closed.
        AppApplication.instance.runOnUiThread {
            val realm = Realm.getDefaultInstance()
            realm.executeTransactionAsync({ r ->
                val toBeSavedMap = messageList.filter { item ->
                    r.where(ChatMessageModel::class.java).equalTo("id", item.id).findFirst() == null
                }.groupBy { it.sender?.id }
                toBeSavedMap.forEach {
                    // Messages whose sender has no id are grouped under a null key.
                    var session = r.where(SessionModel::class.java).equalTo("id", it.key).findFirst()
                    it.value.forEach { item ->
                        if (session == null) {
                            session = SessionModel().apply {
                                this.createTimeMillis = item.createTimeMillis
                                this.unreadMessageCount = 1
                                this.user = item.sender
                                this.id = item.sender?.id
                                this.messages.add(item)
                            }
                            // Storing the managed copy means the next message from the same sender
                            // takes the else branch. Three new messages for a sender without a
                            // session leave unreadMessageCount at 3.
                            session = r.copyToRealmOrUpdate(session)
                        } else {
                            session?.apply {
                                unreadMessageCount += 1
                                // This keeps the session's time at its newest message.
                                if (createTimeMillis < item.createTimeMillis) {
                                    createTimeMillis = item.createTimeMillis

                                }
                                this.messages.add(item)
                            }
                        }
                    }
                }
            }, {
                log { "success " }
                callback?.invoke()
                realm.close()
            }, {
                // On failure the caller's callback is not invoked.
                log { "error:${it.message} " }
                realm.close()
            })
        }
    }

    fun saveUserModel(userModel: UserModel?) {
        if (userModel != null) {
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction({ r ->
                var session = r.where(SessionModel::class.java).equalTo("id", userModel.id).findFirst()
                // An existing session is left as it is, so its user is not replaced.
                if (session == null) {
                    session = r.createObject(SessionModel::class.java)
                    session.user = r.copyToRealmOrUpdate(userModel)
                    session.id = userModel.id
                }

            })
            realm.close()
        }
    }
}
