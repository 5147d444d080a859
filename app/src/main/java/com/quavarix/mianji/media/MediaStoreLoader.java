/*
 * Builds the list of JPEG and PNG images on external storage, newest modified first, each paired
 * with its thumbnail path when one exists. The query runs inside a Callable, so nothing is read
 * until subscription, and it runs on whichever thread subscribes. It first maps image ids to
 * thumbnail paths, then walks the image table and looks up each id in that map.
 */
package com.quavarix.mianji.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class MediaStoreLoader {

	/**
	 * 加载本地图片
	 * @param context context
	 * @return {@link MediaItem}
	 */
	public static Observable<List<MediaItem>> load(final Context context) {
		final Observable<List<MediaItem>> observable= Observable.fromCallable(new Callable<List<MediaItem>>() {
			@Override
			public List<MediaItem> call() throws Exception {
				List<MediaItem> mediaList = new ArrayList<>();
				HashMap<Integer, String> imgThumbnail = new HashMap<>();

				// 获取缩略图
				Cursor thumbnailsCursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, null,
						null, null, null);
				// A null cursor just leaves the map empty, and every image then gets no thumbnail.
				if (null != thumbnailsCursor) {
					while (thumbnailsCursor.moveToNext()) {
						int id = thumbnailsCursor.getInt(thumbnailsCursor.getColumnIndex(Thumbnails.IMAGE_ID));
						String path = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndex(Thumbnails.DATA));
						// A later row for the same image id overwrites an earlier one, so one
						// thumbnail path is kept per image.
						imgThumbnail.put(id, path);
					}
					thumbnailsCursor.close();
				}

				// 获取其余与图片信息
				Cursor mediaCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
						"mime_type=\"image/jpeg\" or mime_type=\"image/png\"", null, "date_modified desc");
				// A null cursor gives an empty list instead of an error.
				if (null != mediaCursor) {
					while (mediaCursor.moveToNext()) {
						int id = mediaCursor.getInt(mediaCursor.getColumnIndex(Media._ID));
						String bucketDisplayName = mediaCursor.getString(mediaCursor
								.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
						String data = "file://" + mediaCursor.getString(mediaCursor.getColumnIndex(Media.DATA));
						String displayName = mediaCursor.getString(mediaCursor.getColumnIndex(Media.DISPLAY_NAME));
						String mimeType = mediaCursor.getString(mediaCursor.getColumnIndex(Media.MIME_TYPE));
						long modifiedDate = mediaCursor.getLong(mediaCursor.getColumnIndex(Media.DATE_MODIFIED));
						// An image with no thumbnail row gets null from the map as its thumbnail.
						mediaList.add(new ImageItem(id, bucketDisplayName, data, displayName, mimeType, imgThumbnail
								.get(id), modifiedDate));
					}
					mediaCursor.close();
				}

				return mediaList;
			}
		});

		return observable;
	}

}
