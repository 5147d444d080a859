/*
 * Lists chat sessions from a Realm ordered collection. It passes true as the auto-update flag to
 * RealmRecyclerViewAdapter, so the list follows changes to that collection. There is only one row
 * kind. Each holder gets the shared holderConfig binder, and binding hands it the session at its
 * position.
 */
package com.quavarix.mianji.ui.chat.adapter

import android.view.ViewGroup
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.ui.chat.holder.SessionViewHolder
import com.quavarix.mianji.view.d.BaseViewHolder
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

class SessionAdapter(data: OrderedRealmCollection<SessionModel>) :
        RealmRecyclerViewAdapter<SessionModel, SessionViewHolder>(AppApplication.instance, data, true) {

    val holderConfig = BaseViewHolder.RealmAdapterBinder()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder? {
        // Every holder shares the one binder from holderConfig.
        val holder = SessionViewHolder.create(parent)
        holder.configure(holderConfig)
        return holder
    }

    override fun onBindViewHolder(holder: SessionViewHolder?, position: Int) {
        // A null holder is skipped. Otherwise the session at the same index is bound.
        holder?.bindItem(this.data.get(position))
    }

}
