/*
 * Extension functions that load remote images into an ImageView through Picasso, always with the
 * application context. The two loadImage overloads fetch one URL and centre-crop it to a fixed
 * size. The appLoad overloads give an ordered list of fallback URLs and a stable key to
 * ImageBatchLoader and fit the result to the view. They fall back to a placeholder resource when
 * there is nothing to load.
 */
package com.quavarix.mianji.util

import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.common.model.ImageModel
import com.quavarix.mianji.framework.request.ImageBatchLoader

fun ImageView.loadImage(url: String?, imageSize: ImageSizeConstants) {
    // Uses the application context so the request is not tied to the view's activity.
    Picasso.with(AppApplication.instance).load(url)
        .noFade()
        .resize(imageSize.width, imageSize.height)
        .centerCrop()
        .into(this)
}


/**
 * This is the same as the overload above, with explicit pixel sizes such as 40 by 30 instead of a
 * preset square.
 */
fun ImageView.loadImage(url: String?, width: Int, height: Int) {
    Picasso.with(AppApplication.instance).load(url)
        .noFade()
        .resize(width, height)
        .centerCrop()
        .into(this)
}


/**
 * The model supplies both its URL list at the given size and its stableKey.
 */
fun ImageView.appLoad(imageModel: ImageModel?,
                      imageSize: ImageSizeConstants,
                      placeHolder: Int? = null) {
    // A null model gives a null URL list, so only the placeholder path can run.
    appLoad(imageModel?.getUrlList(imageSize), imageModel?.stableKey, placeHolder)
}

/**
 * A null or empty list shows only the placeholder. With no placeholder, the view is left
 * unchanged.
 */
fun ImageView.appLoad(fallbackUrlList: List<String>?, stableKey: String?, placeHolder: Int? = null) {
    if (fallbackUrlList != null && (fallbackUrlList.size > 0)) {
        // The whole list and the key go to ImageBatchLoader, which returns a request builder or
        // null.
        val builder = ImageBatchLoader.create(AppApplication.instance).load(fallbackUrlList, stableKey)
        // A null builder loads nothing, not even the placeholder.
        if (builder != null) {
            if (null != placeHolder) {
                builder.placeholder(placeHolder)
            }
            // fit() scales to the view's laid-out size, so the view needs a width and height
            // before the image lands.
            builder.fit().into(this)
        }
    } else if (null != placeHolder) {
        // With no URLs, the placeholder resource itself is loaded through Picasso and fitted to
        // the view.
        Picasso.with(AppApplication.instance)
            .load(placeHolder)
            .fit()
            .into(this)
    }
}
