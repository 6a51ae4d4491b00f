/*
 * Wraps a native font handle and answers size and width queries for it. loadFont builds an
 * instance for an existing file, calls the native initFont, and throws unless that reports success
 * and nativeFNT is nonzero. String widths come from the native getStringDimensions, called under
 * the EnvImpl lock, keeping only the low 16 bits. Character widths are looked up in order: the
 * 256-entry table, then an optional per-font hash cache, then the native call. dispose releases
 * the handle and drops the table and the cache.
 */
package com.zalnoren.mgui.overlay.impl;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.utils.HashtableInt;

import java.io.File;
import java.io.FilenameFilter;

public class FontImpl extends Font {
	public static final int ANTI_ALIASED = 0x4;

	/**
	 * These three settings are read once, when the class loads, from system properties. The cache
	 * is off unless enabled, and its capacity defaults to 170.
	 */
	public static boolean FONT_CACHE = Boolean.getBoolean("mgui.fonts.cache");
	public static boolean CACHE_DEBUG = Boolean.getBoolean("mgui.fonts.cache.debug");
	public static int     FONT_CACHE_SIZE = Integer.getInteger("mgui.fonts.cache.size", 170).intValue();
	String   font_name= null;
	String   file_name= null;
	int      height;
	int      size;
	int      ascent;
	int      descent;
	int      maxAdvance;
	int      style;
	boolean  isAA = false;
	/**
	 * Indexed by character code 0 to 255. getCharWidth consults it before the cache, and dispose
	 * sets it to null.
	 */
	int[]    charWidths = new int[256];
	/**
	 * Zero means no native font. isDisposed, toString and the cache methods all test for it.
	 */
	long     nativeFNT = 0;
	
	public FontImpl(String aName, String aFName, int aSize, int aStyle) {
		font_name = aName;
		file_name = aFName;
		size = aSize;
		style = aStyle;
	}
	
	public static synchronized FontImpl loadFont (String aName, String aFName, int aSize, int aStyle) {
		boolean rc = false;
		FontImpl font = null;
		File fd = new File(aFName);
		if(fd.exists()) {			
			aFName = fd.getPath();
			font = new FontImpl(aName, aFName, aSize, aStyle);
			rc = font.initFont (aFName, aSize, aStyle);
			// Flips the sign of whatever initFont left in descent, so getDescent returns the
			// negated value.
			font.descent = -font.descent;
		}

		// A missing file leaves font null and rc false, so one exception covers both an absent
		// file and a native failure.
		if(!rc || font==null || font.nativeFNT==0) 
			throw new RuntimeException("Native Font '"+fd.getAbsolutePath()+"' not loaded!");
	
		return font;
 	}
 
	public boolean isAntiAliased() {
		return isAA;
	}
 
	public void setAntiAliased(boolean aAA) {
		isAA = aAA;
	}
  
	public String getName() {
		return font_name;
	} 
	
	public int getSize() {
		return size;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getAscent() {
		return ascent;
	}
	
	public int getDescent() {
		return descent;
	}
	
	public int getMaxAdvance() {
		return maxAdvance;
	}
	
	public int getStringWidth(String aStr) {
		int rc = 0;
		if(aStr!=null && aStr.length()!=0) {
			synchronized (EnvImpl.getLock()) {
				// Only the low 16 bits are the width. For example, a result of 0x00120034 gives
				// 0x34, which is 52.
				rc = getStringDimensions (nativeFNT, aStr) & 0xFFFF;
			}
		}
		return rc;
	}
	  
	public int getCharWidth(char aChar) {
		if(charWidths!=null && ((int)aChar)< charWidths.length){
			return charWidths[(int)aChar];
		}
	
		int rc = 0;
		// Characters at or above the table length reach this point.
		if(FONT_CACHE) {
			rc = getCachedWidth(aChar);
			// -1 is the cache's marker for a missing entry, set in initWidthsCache.
			if(rc != -1)
				return rc;	
		}
	
		synchronized (EnvImpl.getLock()) {
			rc = getStringDimensions (nativeFNT, String.valueOf(aChar));
			// The cache stores the already masked width, so a hit returns the same value the
			// native path would.
			if(FONT_CACHE) putCachedWidth(aChar, rc & 0xFFFF);
			return rc & 0xFFFF;
		}
	}
  
	public int getStyle() {
		return style;
	}
  
	public int[] getWidths() {
		return charWidths;
	}
  
	public boolean isDisposed(){
		return nativeFNT==0;
	}
  
	public void dispose() {
		if(!isDisposed()) {
			PGUIUtilities.log(4, "Disposing font - '"+this+"'");
			disposeFont (nativeFNT);
			nativeFNT = 0;
		} 
		file_name = null; 
		charWidths= null;
		disposeCache();
	} 

	public  void disposeCache() {
		if(cache!=null) {
			cache.removeAll();
			cache = null;
		}
	}
	
	public String toString() {
		if(nativeFNT==0) return "Disposed Font-" + font_name;
		return "FontImpl("+font_name
				+",size="+size
				+",style="+style
				+(isAA?",AA":"")
				+",height="+height
				+",asc="+ascent
				+",desc="+descent
				+",maxAdv="+maxAdvance
				+",\n  fname="+file_name
				+",ptr:0x"+Long.toHexString(nativeFNT&0xFFFFFFFFL)
				+")"
				+(FONT_CACHE? "\n   "+dumpCacheStats() : "");
	}

	static String[] availableFonts = null;
  	public static String[] getFontList() {
  		if(availableFonts == null && EnvImpl.isSDL) {
  			// look for installed (supported) fonts in the Font directory 
  			 File fd = new File(EnvImpl.fntDir);
  			 // Returns null without storing it, so a later call checks the directory again.
  			 if(!fd.exists() || !fd.isDirectory()){
  				 if(Env.DEBUG) PGUIUtilities.log(1, "Invalid fonts dir - '"+EnvImpl.fntDir+"'");
  				 return null;
  			 }
  			 availableFonts = fd.list(new FilenameFilter(){
  				 public boolean accept (File dir, String name) {
  					// indexOf must be greater than 0, so ".ttf" has to appear after the first
  					// character. "a.ttf" matches but ".ttf" alone does not, and the match ignores
  					// case.
  					if(name!=null && name.toLowerCase().indexOf(".ttf")>0)
  						return true;
  					return false;
  				 }});
  			 for(int i=0; i< (availableFonts!=null? availableFonts.length: 0); i++) {
  				availableFonts[i] = availableFonts[i].toLowerCase();
  			 }
  		}
  		return availableFonts;
	}
  
	// native Font methods
	private native boolean initFont(String aFName, int aSize, int aStyle);
	private native int  getStringDimensions(long font_ptr, String aStr);
	static   native String[] getAvailableFonts(); 
	private native boolean disposeFont(long font_ptr);
	private static native void initIDs();
  
	static {
		// Runs once, when the class is initialized, before any native method is used.
		initIDs();
	}
  
	HashtableInt   cache = null;
	/**
	 * min starts high and max starts low, so the first character put while debugging sets both.
	 */
	int cacheHits = 0, cacheMisses = 0, cacheCharMin = 0xFFFF, cacheCharMax = -1;
  
	public void initWidthsCache() {
  		if(nativeFNT==0) return;
  		// -1 marks a missing entry
  		cache = new HashtableInt(FONT_CACHE_SIZE, -1);
  		cacheHits = cacheMisses = 0;
  		cacheCharMin = 0xFFFF; cacheCharMax = -1;
  		if(CACHE_DEBUG) PGUIUtilities.log(4, "[fnt-cache]["+font_name+":"+size+":"+style+"]"+" Initialized..");
  	}

	public String dumpCacheStats(){
  		if(!CACHE_DEBUG || cache==null) return "";
  		return "CACHE[hits:"+cacheHits+", miss:"+cacheMisses +", min:"+cacheCharMin +", max:"+cacheCharMax + ", size="+cache.size()+"]";
  	}
  
	public void putCachedWidth(char aChar, int width) {
		if(nativeFNT==0) return ;
		// Creates the cache on the first put.
		if(cache==null) initWidthsCache();
    
		if(CACHE_DEBUG) {
			if(aChar > cacheCharMax) cacheCharMax = aChar;
			if(aChar < cacheCharMin) cacheCharMin = aChar;
		}
		cache.put(aChar, width);
	}
  
	public int getCachedWidth(char aChar) {
		if(nativeFNT==0 || cache==null) return -1;
		int rc = cache.get(aChar);
		// Hit and miss counts are kept even when debugging is off, but dumpCacheStats only reports
		// them when it is on.
		if(rc != -1) { 
			cacheHits++;
		} else cacheMisses++;

		return rc;
	}
}
