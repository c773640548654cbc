/*
 * Estimates a bitmap's pixel memory as bytes per pixel times width times height for its config.
 */
package com.misalia.utils;

import android.graphics.Bitmap;

public class ImageInfo {

	public static long GetSizeBytes(Bitmap bitmap) {
		return GetSizeBytes(
				bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	}

	public static long GetSizeBytes(int width, int height, Bitmap.Config config)
	{
		return ImageInfo.GetBytesPerPixel(config) * width * height;
	}

	public static int GetBytesPerPixel(Bitmap.Config config)
	{
		switch (config)
		{
			case ARGB_8888:
				return 4;
			case RGB_565:
			case ARGB_4444:
				return 2;
			case ALPHA_8:
				return 1;
			default:
				// Other configs give -1, so the size comes out negative, e.g. -1 × 100 × 100 =
				// -10,000.
				return -1;
		}
	}

}
