/*
 * Static bitmap helpers: PNG encoding to bytes, decoding a file into a cropped thumbnail, reading
 * the EXIF rotation and rotating by it.
 */
package com.welranex.changyou.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

/**
 * 图片处理
 */
public class ImageUtils {

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument does not change the bytes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Decodes the file scaled down near width x height, then crops it to exactly that size.
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions into options, so the sample size can be
		// chosen before any pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		int beWidth = width > 0 ? options.outWidth / width : 1;
		int beHeight = height > 0 ? options.outHeight / height : 1;
		// Example: a 4000 x 3000 file for 400 x 300 gives 10 and 10, so 10; a file smaller than
		// the target gives 0, which is reset to 1. The decoder may round the sample size down to a
		// power of two.
		int be = Math.min(beWidth, beHeight);
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		// With a zero or negative target, the decoded image is returned at its sampled size,
		// uncropped.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The rotation (0, 90, 180 or 270) stored in the picture's EXIF orientation.
	 */
	public static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any orientation other than the three rotations, and any read failure, give 0.
		return degree;
	}

	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), matrix, true);
		// The input is recycled only when a new bitmap was made, so callers must keep the return
		// value and stop using the argument.
		if (returnBm != bm) {
			bm.recycle();
		}
		return returnBm;
	}
}
