package com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc;

/**
 * The colour ids the native JPEG decoder reports, and how many components each has:
 * 0 unknown, 1 gray, 2 RGB, 3 YCbCr, 4 CMYK, 5 PhotoYCC, 6 RGBA, 7 YCbCrA,
 * 8 RGBA inverted, 9 YCbCrA inverted, 10 PhotoYCCA, 11 YCCK.
 */
public class JpegColorConstants {

	/**
	 * The number of components of each colour id, indexed by the id.
	 */
	public static final int[] defComponents = {0, 1, 3, 3, 4, 3, 4, 4, 4, 4, 4, 4};

	private JpegColorConstants() {
	}
}
