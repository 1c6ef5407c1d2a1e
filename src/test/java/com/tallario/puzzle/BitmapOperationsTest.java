/*
 * Checks two BitmapOperations helpers under Robolectric: the power-of-two sample size worked out
 * from given bounds, and the EXIF rotation that turns a bitmap or hands back the same one.
 */
package com.tallario.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapOperationsTest {

	/**
	 * Only outWidth and outHeight are filled, as a bounds-only decode would leave them, so no
	 * image is decoded.
	 */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return BitmapOperations.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	@Test
	public void sampleSizeIsTheLargestPowerOfTwoThatKeepsTheRequestedSize() {
		// 4000x3000 halves to 2000x1500, 1000x750, then 500x375, which is still at least 400x300,
		// so the answer is 8; at 16 the width 250 is too small.
		assertEquals(8, sampleSize(4000, 3000, 400, 300));
		// At 8 the height 375 falls below 376, so the loop stops at 4.
		assertEquals(4, sampleSize(4000, 3000, 400, 376));
		assertEquals(1, sampleSize(300, 200, 400, 600));
		// A view that has no size yet.
		assertEquals(1, sampleSize(4000, 3000, 0, 0));
	}

	@Test
	public void rotationTurnsForRotateOrientationsOnly() {
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);

		// A quarter turn of the 40x60 bitmap gives 60x40, and a half turn keeps 40x60.
		Bitmap turned = BitmapOperations.rotateBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_90);
		assertEquals(60, turned.getWidth());
		assertEquals(40, turned.getHeight());
		turned = BitmapOperations.rotateBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_180);
		assertEquals(40, turned.getWidth());
		assertEquals(60, turned.getHeight());
		turned = BitmapOperations.rotateBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_270);
		assertEquals(60, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertSame(bitmap, BitmapOperations.rotateBitmap(bitmap, ExifInterface.ORIENTATION_NORMAL));
	}
}
