/*
 * Serializable base for an item from the device media store, holding its id, album name, file
 * location, name, MIME type, thumbnail path and modification time. Every field is fixed at
 * construction except the thumbnail, which can be replaced later, and subclasses supply the media
 * type.
 */
package com.quavarix.mianji.media;

import java.io.Serializable;

/**
 * 媒体item
 * 
 */
public abstract class MediaItem implements Serializable {

	public static enum MediaType {
		IMAGE, VIDEO
	}

	protected final int id;
	protected final String bucketDisplayName;
	protected final String data;
	protected final String displayName;
	protected final String mimeType;
	/**
	 * Left non-final so setThumbnail can fill or replace it; it is null when the media store had
	 * no thumbnail for the item.
	 */
	protected String thumbnail;
	protected final long modifiedDate;

	public MediaItem(int id, String bucketDisplayName, String data, String displayName, String mimeType,
			String thumbnail, long modifiedDate) {
		this.id = id;
		this.bucketDisplayName = bucketDisplayName;
		this.data = data;
		this.displayName = displayName;
		this.mimeType = mimeType;
		this.thumbnail = thumbnail;
		this.modifiedDate = modifiedDate;
	}

	public int getId() {
		return id;
	}

	public String getBucketDisplayName() {
		return bucketDisplayName;
	}

	public String getData() {
		return data;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * 获取媒体类型，媒体类型有可能有图，视频等
	 * 
	 * @return 媒体类型
	 */
	public abstract MediaType getMediaType();
}
