package com.tallario.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class BitmapOperations {

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Swaps, in place, the width x height block whose top-left pixel is (xStart, yStart) with the
	 * block whose top-left pixel is (xSwap, ySwap).
	 */
	public static void swapPixels(Bitmap bitmap, int width, int height,
			int xStart, int yStart, int xSwap, int ySwap) {

		int[] startPixels = new int[width * height];
		int[] swapPixels = new int[width * height];

		bitmap.getPixels(startPixels, 0, width, xStart, yStart, width, height);
		bitmap.getPixels(swapPixels, 0, width, xSwap, ySwap, width, height);

		bitmap.setPixels(swapPixels, 0, width, xStart, yStart, width, height);
		bitmap.setPixels(startPixels, 0, width, xSwap, ySwap, width, height);
	}

	/**
	 * The largest power of two that keeps the decoded picture at least reqWidth x reqHeight. The
	 * bounds come from a decode with inJustDecodeBounds. A view that has no size yet gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		int inSampleSize = 1;

		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;

		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Turns the picture for an EXIF orientation of rotate 90, 180 or 270. Any other value gives
	 * the picture back as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

		Matrix matrix = new Matrix();

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			break;
		default:
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
