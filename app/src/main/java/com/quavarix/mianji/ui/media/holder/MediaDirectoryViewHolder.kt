/*
 * Plain holder for a directory row that adds no behavior to RecyclerView.ViewHolder.
 */
package com.quavarix.mianji.ui.media.holder

import android.support.v7.widget.RecyclerView
import android.view.View

class MediaDirectoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
