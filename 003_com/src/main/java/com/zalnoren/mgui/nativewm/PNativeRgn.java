package com.zalnoren.mgui.nativewm;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

/**
 * Set/Reset the window region
 * 
 */
public class PNativeRgn {
	/**
	 * This stays false if the library fails to load, and then every region method returns false
	 * without calling native code.
	 */
	static protected boolean initNative = true;
	
	static {
		try {
			System.loadLibrary("ncomp"); //$NON-NLS-1$
			initNative = true;
		} catch (Throwable t) {
			initNative = false;
			PGUIUtilities.log(1, "[PNativeRgn] Failed to init native", t);
		}
	}
	
	/**
	 * rgn holds four ints per rectangle: left, top, right and bottom. op is one of the RGN_
	 * constants. A result of 0 means success.
	 */
	static protected native int setRegion(int disp, int winH, int[] rgn, int op);

	/**
	 * Path combine OR
	 */
	public static final int RGN_OR	 = 0;
	
	/**
	 * Path combine AND
	 */	
	public static final int RGN_AND  = 1;
	
	/**
	 * Path combine XOR
	 */
	public static final int RGN_XOR  = 2;

	/**
	 * Sets the native window region specified by given rectangles.
	 * Rectangles coordinates are relative to the origin of the native window.
	 *  
	 * @param disp The handle of the display which controls the specified window
	 * @param winH The handle of the window which region will be redefined.
	 * @param rects The a vector of com.zalnoren.mgui.gfx.Rectangle objects which define the region
	 * @param op	The type of combine operation for vector of rectangles: RGN_OR, RGN_AND, RGN_XOR
	 * @return true, if native operation succeeded otherwise false.
	 */
	public static boolean setWindowRegion(int disp, int winH,
									      Vector rects, int op) {
		if (NComponent.DEBUG) {
			PGUIUtilities.log(4, String.valueOf("[PNativeRgn][setWindowRegion]" + " initNative=") + initNative + String.valueOf(", display=") + disp + String.valueOf("" + ", win=") + winH + String.valueOf(""));   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		}
		// This is checked before the handles, so without the native library even zero handles
		// return false instead of throwing.
		if (!initNative) {
			return false;
		}
		// A zero handle counts as missing.
		if (winH == 0) {
			throw new IllegalArgumentException("Window Handle must not be null!");
		}
		if (disp == 0) {
			throw new IllegalArgumentException("Display Handle must not be null!");
		}
		try {
			// An empty vector passes a zero-length array. An element that is not a Rectangle
			// throws, and the catch below turns that into false.
			int rgns[] = new int[(rects.size()) * 4];
			if (NComponent.DEBUG) {
				PGUIUtilities.log(4, String.valueOf("[PNativeRgn]" + " setWindowRegion(Handle:0x") + //$NON-NLS-1$//$NON-NLS-2$
						          Long.toHexString(winH) + String.valueOf(" {"));   //$NON-NLS-1$
			}
			for (int i = 0; i < rects.size(); i++) {
				Rectangle rect = ((Rectangle)rects.elementAt(i));
				rgns[i * 4 + 0] = rect.x;
				rgns[i * 4 + 1] = rect.y;
				// Width and height become exclusive right and bottom edges: (10, 20, 30, 40) is
				// sent as 10, 20, 40, 60.
				rgns[i * 4 + 2] = rect.x + rect.width;
				rgns[i * 4 + 3] = rect.y + rect.height;
				if (NComponent.DEBUG) {
					PGUIUtilities.log(4, String.valueOf("[PNativeRgn]"+"    " + //$NON-NLS-1$ //$NON-NLS-2$
									    " [")+rect.x+","+rect.y+","+(rect.x + rect.width)+","+(rect.y + rect.height)+"]");   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
				}
			}

			if (NComponent.DEBUG) {
				PGUIUtilities.log(4, "[PNativeRgn] }");
			}
			int res = setRegion(disp, winH, rgns, op);
			if (NComponent.DEBUG) {
				PGUIUtilities.log(4, String.valueOf("[PNativeRgn]"+" setRegion() returned ") + res);   //$NON-NLS-1$
			}
			// Only 0 counts as success. Any other code returns false.
			if (res == 0) {
				return true;
			} else {
				if (Env.DEBUG && res != -102) {
					// Note: -102 is not reported as an error
					PGUIUtilities.log(1, String.valueOf("[PNativeRgn]"+" Failed to setRegion(...) err: ")+res);   //$NON-NLS-1$
				}
				return false;		
			}
		} catch (Throwable t) {
			if (Env.DEBUG) {
				PGUIUtilities.log(1, "[PNativeRgn] Failed to setRegion", t);
			}
		}
		return false;
	}

	/**
	 * Clear the native window region.
	 * 
	 * @param disp The handle of the display which controls the specified window
	 * @param winH The handle of the window which region will be redefined.
	 * @return true, if native operation succeeded, otherwise false.
	 */
	public static boolean clearWindowRegion(int disp, int winH) {
		if (!initNative) {
			return false;
		}
		if (winH == 0) {
			throw new IllegalArgumentException("Window Handle must not be null!");
		}
		if (disp == 0) {
			throw new IllegalArgumentException("Display Handle must not be null!");
		}

		try {
			if (NComponent.DEBUG) {
				PGUIUtilities.log(4, String.valueOf("[PNativeRgn]" + " clearWindowRegion(Handle:0x") + //$NON-NLS-1$//$NON-NLS-2$
						Long.toHexString(winH) + String.valueOf(")"));   //$NON-NLS-1$
			}

			// A null rectangle array is what asks the native side to clear the region.
			int res = setRegion(disp, winH, null, 0);
			if (res == 0) {
				return true;
			} else {
				if (NComponent.DEBUG) {
					PGUIUtilities.log(1, String.valueOf("[PNativeRgn]"+" Failed to setRegion(clear) err: ")+res);   //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		} catch (Throwable t) {
			if (NComponent.DEBUG) {
				PGUIUtilities.log(1, "[PNativeRgn] Failed to setRegion(clear)", t);
			}
		}
		return false;
	}

	/**
	 * Reset the native window region to specified rectangle.
	 *  
	 * @param disp The handle of the display which controls the specified window
	 * @param winH The handle of the window which region will be redefined.
	 * @param x	X-coordinate of the region relative to the origin of the window.
	 * @param y Y-coordinate of the region relative to the origin of the window
	 * @param width the width of the region
	 * @param height the height of the region
	 * @return true, if native operation succeeded, otherwise false. 
	 */
	public static boolean resetWindowRegion(int disp, int winH, int x, int y,
								int width, int height) {
		if (!initNative) {
			return false;
		}
		if (winH == 0) {
			throw new IllegalArgumentException("Window Handle must not be null!");
		}
		if (disp == 0) {
			throw new IllegalArgumentException("Display Handle must not be null!");
		}

		try {
			if (NComponent.DEBUG) {
				PGUIUtilities.log(4, String.valueOf("[PNativeRgn]" + " resetWindowRegion(Handle:0x") + //$NON-NLS-1$//$NON-NLS-2$
						          Long.toHexString(winH) + "," + x + "," + y + "," + width + "," + height + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$
			}

			// The single rectangle is sent with op 0, which is RGN_OR.
			int rgns[] = new int[4];
			rgns[0] = x;
			rgns[1] = y;
			rgns[2] = x + width;
			rgns[3] = y + height;
			int res = setRegion(disp, winH, rgns, 0);
			if (res == 0) {
				return true;
			} else {
				if (NComponent.DEBUG) {
					PGUIUtilities.log(1, String.valueOf("[PNativeRgn]"+" Failed to setRegion(reset) err: ")+res);   //$NON-NLS-1$//$NON-NLS-2$
				}
			}

		} catch (Throwable t) {
			if (NComponent.DEBUG) {
				PGUIUtilities.log(1, "[PNativeRgn] Failed to setRegion(reset)", t);
			}
		}
		return false;
	}
}
