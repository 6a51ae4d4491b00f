package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;

import org.mozilla.javascript.Scriptable;

/**
 * Contains properties of client work area and info 
 * of driver capabilities.<br>
 */
public class ScreenImpl extends JSGenericObject {
	
	static public String className = "Screen";

	/**
	 * Returns left of the available client area.
	 *
	 * @return Same as the screen left.
	 */
	public int getAvailLeft() {
		return getLeft();
	}
	
	/**
	 * Returns top of the available client area.
	 *
	 * @return Same as the screen top.
	 */
	public int getAvailTop() {
		return getTop();
	}
	
	/**
	 * Returns available width of client area for windows.
	 *
	 * @return Same as the screen width.
	 */
	public int getAvailWidth() {
		return getWidth();
	}
	
	/**
	 * Returns available height of client area for windows.
	 *
	 * @return Same as the screen height.
	 */
	public int getAvailHeight() {
		return getHeight();
	}
	
	/**
	 * Returns the color depth.
	 *
	 * @return Same as the pixel depth.
	 */
	public int getColorDepth() {
		return getPixelDepth();
	}

	public int getHeight() {
		return ((PComponent)Env.getShared().getCurrentDesktop()).getHeight();
	}

	public int getLeft() {
		return 0;
	}

	// reads the depth from the third part of the "mgui.video" property (WIDTHxHEIGHTxDEPTH), 32 by default
	public int getPixelDepth() {
		// Example: "800x600x16" gives 16, and a trailing 'f' as in "800x600x16f" still gives 16.
		// "800x600", or a depth that is not positive, keeps 32.
		String transparencyMode = "32"; 
		String transparency = System.getProperty("mgui.video"); 
		if (transparency != null) {
			transparency = transparency.trim();
			if (transparency.length() > 0) {
				int strLen = transparency.length();
				int slash = transparency.indexOf('x');
				// A trailing 'f' is excluded from the depth text.
				if (transparency.lastIndexOf('f') == strLen - 1) strLen --;
				if (slash > 0) {
					int ppb = LookAndFeel.getInt(transparency.substring(0, slash), 0);
					if (slash < strLen-1) {
						int slash1 = slash+1;
						int slash2 = transparency.lastIndexOf('x');
						// With only one 'x', the second field runs to the end and there is no
						// depth part.
						if (slash2 == slash1 - 1) slash2 = strLen; 
						if (slash2 > slash1) {
							int bpp = LookAndFeel.getInt(transparency.substring(slash1, slash2), 0);
							if (slash2 < strLen-1) {
								int td = LookAndFeel.getInt(transparency.substring(slash2+1, strLen), 0);
								if (td > 0) transparencyMode = String.valueOf(td);
							}
						}
					}
				}
			}
		}
		return Integer.parseInt(transparencyMode);
	}

	public int getTop() {
		return 0;
	}

	public int getWidth() {
		return ((PComponent)Env.getShared().getCurrentDesktop()).getWidth();
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Dispatches on JSConstants.jsHash(name). Each case constant must equal the hash of the
	 * property named beside it, and names not listed go to the superclass.
	 */
	public Object get(String name, Scriptable start) {
		Object retVal = null;
		switch (JSConstants.jsHash(name)) {
		case -1618357514: // availHeight
			retVal = new Integer(getAvailHeight());
			break;
		case -1285163497: // availWidth
			retVal = new Integer(getAvailWidth());
			break;
		case -1221029593: // height
			retVal = new Integer(getHeight());
			break;
		case -53564451: // pixelDepth
			retVal = new Integer(getPixelDepth());
			break;
		case 113126854: // width
			retVal = new Integer(getWidth());
			break;
		case 1264308512: // colorDepth
			retVal = new Integer(getColorDepth());
			break;
		default:
			retVal = super.get(name, start);
		break;
		}
		return retVal;
	}
	
	/**
	 * Must list the same hashes as get, or scripts see properties that read from the superclass.
	 */
	public boolean has(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case -1618357514:
		case -1285163497:
		case 1264308512:
		case -53564451:
		case -1221029593:
		case 113126854:
			return true;
		default:
			return super.has(name, start);
		}
	}
}
