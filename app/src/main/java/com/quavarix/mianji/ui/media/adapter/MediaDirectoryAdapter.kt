/*
 * Lists media directories in a RecyclerView, one row per directory name, each showing the name and
 * the first item of that directory as a cover image. loadDirectories stores the map and appends
 * its keys to directoryNames, and that list decides the row count and order. Tapping a row posts
 * that directory's name on the default EventBus.
 */
package com.quavarix.mianji.ui.media.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.media.MediaItem
import com.quavarix.mianji.ui.media.holder.MediaDirectoryViewHolder
import com.quavarix.mianji.util.loadImage
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.event.SelectorMediaDirectoryEvent

import org.greenrobot.eventbus.EventBus

class MediaDirectoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var directories: Map<String, List<MediaItem>>? = null

    private val directoryNames = mutableListOf<String>()

    fun getDirectoryNames(): MutableList<String> = directoryNames

    /**
     * A null map leaves the adapter unchanged. Otherwise the map is replaced and its keys are
     * added after any names already held.
     */
    fun loadDirectories(directories: Map<String, List<MediaItem>>?) {
        directories ?: return
        this.directories = directories
        directoryNames.addAll(directories.keys)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            (holder as MediaDirectoryViewHolder).bindDirectory(position)

    fun MediaDirectoryViewHolder.bindDirectory(position: Int) {
        // The position indexes directoryNames, so it must be below getItemCount.
        directoryNames[position].let { currentName ->
            itemView.findViewById<TextView>(R.id.directoryNameView).text = currentName

            // The first media item of the directory serves as its cover
            val images = directories?.get(currentName)
            // No cover is loaded when the name has no list in the map. Each list must hold at
            // least one item, since element 0 is read.
            images?.let {
                val image = it[0]
                itemView.findViewById<ImageView>(R.id.coverImageView).loadImage(image.data, ImageSizeConstants.SQUARE_SMALL_SIZE)
            }

            // The name is looked up again when the tap happens, using the position this row was
            // bound with.
            itemView.setOnClick({EventBus.getDefault().post(SelectorMediaDirectoryEvent(getDirectoryNames()[position]))})
        }
    }

    /**
     * The count is zero until loadDirectories has been given a non-null map.
     */
    override fun getItemCount(): Int = directoryNames.size

    override fun onCreateViewHolder(vg: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
            vg.inflateViewHolder(viewType)

    /**
     * The viewType is ignored and every row uses the same layout. attachToRoot is false because
     * the RecyclerView adds the view itself.
     */
    fun ViewGroup?.inflateViewHolder(viewType: Int): MediaDirectoryViewHolder =
            LayoutInflater.from(this?.context).inflate(R.layout.view_holder_media_directory, this, false)
                    .let { MediaDirectoryViewHolder(it) }
}
