/*
 * Shows a single header row followed by one row per media item in a RecyclerView, and posts the
 * tapped row's adapter position on the default EventBus. Content rows are shifted down by one so
 * that the header keeps position 0.
 */
package com.quavarix.mianji.ui.media.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.quavarix.mianji.media.MediaItem
import com.quavarix.mianji.ui.media.holder.HeaderViewHolder
import com.quavarix.mianji.ui.media.holder.MediaContentViewHolder
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.event.OnItemClickEvent

import org.greenrobot.eventbus.EventBus

class MediaContentAdapter(private var mediaContentList: List<MediaItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var headerViewType = 0

    private val itemViewType = 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
            }
            // Position 0 is the header, so content items are offset by one
            is MediaContentViewHolder -> holder.bind(mediaContentList.get(position - 1))
        }
        holder?.itemView?.let {
            // The posted position counts the header row, so content item i is posted as i + 1 and
            // a header tap posts 0.
            it.setOnClick({EventBus.getDefault().post(OnItemClickEvent(position))})
        }

    }

    override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // The viewType that getItemViewType returned is fed back into it: type 0 gives the header
        // holder and type 1 gives the content holder.
        return if (getItemViewType(viewType) == headerViewType) HeaderViewHolder.create(vg) else MediaContentViewHolder.create(vg)
    }

    /**
     * The extra row is the header, so an empty list still shows the header on its own.
     */
    override fun getItemCount(): Int = mediaContentList.size + 1

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> headerViewType
            else -> itemViewType
        }
    }
}
