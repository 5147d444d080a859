/*
 * Adapts a Picasso RequestCreator to ImageRequest by forwarding each call to it; equality, hashing
 * and toString all use the wrapped creator.
 */
package com.quavarix.mianji.framework.request;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public class PicassoRequest implements ImageRequest {

	private final RequestCreator requestCreator;

	public PicassoRequest(RequestCreator requestCreator) {
		this.requestCreator = requestCreator;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PicassoRequest && requestCreator.equals(((PicassoRequest) o).requestCreator);
	}

	@Override
	public int hashCode() {
		return requestCreator.hashCode();
	}

	/**
	 * Not part of ImageRequest; the batch loader looks it up by reflection so a callback can
	 * follow the load.
	 */
	public void into(ImageView target, Callback callback) {
		requestCreator.into(target, callback);
	}

	@Override
	public void into(ImageView target) {
		requestCreator.into(target);
	}

	@Override
	public ImageRequest fit() {
		requestCreator.fit();
		// Returns this wrapper rather than the creator so chaining stays on ImageRequest; the
		// creator is changed in place.
		return this;
	}

	@Override
	public ImageRequest placeholder(int placeholderResId) {
		requestCreator.placeholder(placeholderResId);
		return this;
	}

	@Override
	public String toString() {
		return requestCreator.toString();
	}
}
