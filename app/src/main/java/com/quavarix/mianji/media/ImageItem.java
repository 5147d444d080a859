/*
 * Media item for a still picture; it passes all seven fields to MediaItem unchanged and always
 * reports IMAGE.
 */
package com.quavarix.mianji.media;

public class ImageItem extends MediaItem {

	public ImageItem(int id, String bucketDisplayName, String data, String displayName, String mimeType, String thumbnail, long modifiedDate) {
		super(id, bucketDisplayName, data, displayName, mimeType, thumbnail, modifiedDate);
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.IMAGE;
	}

}
