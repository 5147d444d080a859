/*
 * Loads an image file as a Bitmap scaled toward a requested width and turned upright using its
 * EXIF orientation. loadBitmap defers the work until subscription, decodes on the I/O scheduler
 * and delivers the result on the main thread. The decode reads only the bounds first, derives a
 * sample size from them, then decodes the pixels and rotates them. If reading the EXIF data fails,
 * the unrotated bitmap is used.
 */
package com.quavarix.mianji.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BitmapLoader {

	public static Observable<Bitmap> loadBitmap(final String path, final int size) {
		return Observable.fromCallable(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return decode();
			}

			public Bitmap decode() throws Exception {
				Bitmap img = BitmapLoader.decodeSampled(path, size);
				Bitmap rotatedImg = BitmapLoader.rotateBitmap(path, img);
				// rotateBitmap returns null when EXIF reading fails, so the plain decode is used
				// instead.
				return rotatedImg == null ? img : rotatedImg;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public static Bitmap decodeSampled(String url, int requireSize) {

		Bitmap bitmap = null;
		// A null or empty path skips decoding and the method returns null.
		if (!TextUtils.isEmpty(url)) {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The required height keeps the image's aspect ratio: asking for 500 on a 4000x3000
			// file gives 500 / 4000 * 3000 = 375, and both ratios then round to 8.
			BitmapFactory.decodeFile(url, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, requireSize,
					(int) ((float) requireSize / options.outWidth * options.outHeight));

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(url, options);
		}
		return bitmap;
	}

	public static Bitmap rotateBitmap(String imgPath, Bitmap originBmp) {
		Bitmap rotatedBmp = originBmp;

		try {
			ExifInterface exifInterface = new ExifInterface(imgPath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);

			// EXIF values not listed, such as mirrored orientations, leave the angle at 0, so
			// those images come back unchanged.
			float rotateAngle = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_UNDEFINED:
				rotateAngle = 0;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				rotateAngle = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateAngle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateAngle = 270;
				break;
			}

			// only rotate if necessary
			if (rotateAngle != 0) {
				Matrix matrix = new Matrix();
				matrix.preRotate(rotateAngle);
				// Creates a new filtered bitmap; for 90 or 270 degrees its width and height are
				// swapped compared with the source.
				rotatedBmp = Bitmap.createBitmap(originBmp, 0, 0, originBmp.getWidth(), originBmp.getHeight(), matrix,
						true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Null tells the caller that orientation could not be read, and loadBitmap then keeps
			// the original.
			rotatedBmp = null;
		}

		return rotatedBmp;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Zero is kept when neither side exceeds its target; BitmapFactory treats a sample size
		// below 1 as 1, so the image decodes at full size.
		int inSampleSize = 0;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
}
