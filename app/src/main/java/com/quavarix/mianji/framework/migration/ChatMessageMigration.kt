/*
 * Upgrades the Realm schema by adding a String field to ChatMessageModel when migrating from
 * version 1; other starting versions leave the schema unchanged.
 */
package com.quavarix.mianji.framework.migration

import io.realm.DynamicRealm
import io.realm.RealmMigration

class ChatMessageMigration: RealmMigration {

    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        val schema = realm?.schema
        var currentVersion = oldVersion
        // Schema version 1 gains the red envelope sender id field
        if (currentVersion == 1L) {
            if (schema != null) {
                schema.get("ChatMessageModel").addField("redEnvelopeRedEnvelopeSenderId", String::class.java)
            }
            currentVersion++
        }
    }

    /**
     * Any two ChatMessageMigration instances compare equal, so configurations that hold separate
     * instances still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ChatMessageMigration
    }
}
