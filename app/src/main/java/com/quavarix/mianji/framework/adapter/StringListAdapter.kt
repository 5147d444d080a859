/*
 * Reads a JSON array of strings into a RealmList for Gson, wrapping each string in its own
 * UrlTemplate; writing a list back to JSON outputs nothing.
 */
package com.quavarix.mianji.framework.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.quavarix.mianji.data.common.model.UrlTemplate
import io.realm.RealmList

class StringListAdapter : TypeAdapter<RealmList<UrlTemplate>>() {

    /**
     * A null reader gives an empty list rather than null; ["a","b"] gives two UrlTemplate entries
     * in array order.
     */
    override fun read(reader: JsonReader?): RealmList<UrlTemplate>? {
        val list = RealmList<UrlTemplate>()
        reader?.let {
            it.beginArray()
            while (it.hasNext()) {
                list.add(UrlTemplate(it.nextString()))
            }
            it.endArray()
        }
        return list
    }

    override fun write(writer: JsonWriter?, list: RealmList<UrlTemplate>?) {
        // Writing is intentionally a no-op.
    }
}
