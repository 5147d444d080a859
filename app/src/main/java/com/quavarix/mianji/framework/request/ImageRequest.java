/*
 * Chainable image load request: fit and placeholder return a request, and into starts the load.
 */
package com.quavarix.mianji.framework.request;

import android.widget.ImageView;

public interface ImageRequest {

	/** 加载图片到 ImageView */
	void into(final ImageView imageView);

	ImageRequest fit();

	ImageRequest placeholder(int placeholderResId);

}
