/*
 * Holds the page style settings in static fields: the user style sheet state and location, and the
 * page and text scale indexes. They are read from the "Page Style" ini section when the class
 * initializes and written back by saveProperties. Scale indexes 1 to 7 map to percentages through
 * convertScaleFactorToPercent and back through convertScaleFactorToIndex. When cssState is
 * nonzero, loadExternalCssFile parses the sheet at cssLocation, and getCssStyleSheet then returns
 * it, or null.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.css.CSSParser;
import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.css.Lexer;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class PageStylePanel {
	
	public static final int INITIAL_TUMB_POSITION = 100;

    /**
     * Declared before the static block, so it already holds the section text when loadProperties
     * runs.
     */
    private static String temp = IniManager.getPropeties("Page Style");	

	/**
	 * Zero skips loading the style sheet at cssLocation; any other value loads it.
	 */
	public static int cssState = 0;

	public static String cssLocation;

	/**
	 * Scale step from 1 to 7; for example index 5 gives a scaleFactorValue of 150 percent.
	 */
	public static int scaleFactorIndex;
	
	public static int scaleFactorValue;
	
	public static int textScaleFactorIndex;
	
	public static int textScaleFactorValue;
	
	public static int scaleFactorIndexMin = 1;
	
	public static int scaleFactorIndexMax = 7;
	
	/**
	 * Null when no sheet is loaded, the load failed, or the parsed sheet had no rules.
	 */
	private static CSSStyleSheetImpl cssStyleSheet = null;
	

	private static void loadProperties() {
		
		cssState = IniManager.getIntProperty("Style_Sheet_State", 0, temp);
		cssLocation = IniManager.getStringProperty("My_CSS_Location", "", temp);
		// The default index 4 maps to 100 percent.
		scaleFactorIndex = IniManager.getIntProperty("Scale_Factor", 4, temp);
		scaleFactorValue = convertScaleFactorToPercent(scaleFactorIndex);
		textScaleFactorIndex = IniManager.getIntProperty("Text_Scale_Factor", 4, temp);
		textScaleFactorValue = convertScaleFactorToPercent(textScaleFactorIndex);
		
		if(cssState != 0) loadExternalCssFile();
	}

	public static void loadExternalCssFile(){
		// Cleared first, so a failed or empty load does not leave the sheet from an earlier
		// location in place.
		cssStyleSheet = null;
		if(cssLocation.length() != 0) {
			InputStreamReader streamReader = null;
			try {
				// a location with a scheme is read as URL, anything else as a local file
				if(cssLocation.indexOf(":/") != -1) {
					InputStream inputStream = new URL(cssLocation).openStream();
					streamReader = new InputStreamReader(inputStream);
				} else {
					streamReader = new FileReader(cssLocation);
				}
				cssStyleSheet = new CSSStyleSheetImpl(null);
				Lexer lexer = new Lexer(streamReader);
				new CSSParser(lexer, cssStyleSheet, null).parse();
				// An empty sheet is dropped, so callers handle it the same way as no sheet.
				if(cssStyleSheet.getLength() == 0) {
					cssStyleSheet = null;
				}
			} catch (Exception e) {
				// Any failure while opening or parsing leaves no sheet.
				cssStyleSheet = null;
			} finally {
				if(streamReader != null) {
					try {
						streamReader.close();
					} catch (IOException e) {
						// nothing more to release
					}
				}
			}
		}
	}

	public static void saveProperties() {
	    // Only the indexes are stored; the percent values are recomputed from them on load.
	    IniManager.setPropeties("Page Style",
		    "Style_Sheet_State=" + cssState + ";"
		    + "My_CSS_Location=" + cssLocation + ";"
		    + "Scale_Factor=" + scaleFactorIndex + ";"
		    + "Text_Scale_Factor=" + textScaleFactorIndex + ";"
	    );
	}
	
	static {
	    try {
			// Throwable is caught so a failed load does not break class initialization; the fields
			// then keep their initial values.
			loadProperties();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void setBrowserViewScale(BrowserView bv, int size){
		if(bv == null) return;
		bv.setScale(size);
	}
	
	public static int convertScaleFactorToPercent(int index){
		switch (index) {
			case 1 : return 25;
			case 2 : return 50;
			case 3: return 75;
			case 4: return 100;
			case 5: return 150;
			case 6: return 200;
			case 7: return 300;
		}
		// Any index outside 1 to 7 (for example 0 or 8) falls back to 100 percent, the same as
		// index 4.
		return 100;
	}
	
	public static int convertScaleFactorToIndex(int percent){
		switch (percent) {
			case 25 : return 1;
			case 50 : return 2;
			case 75: return 3;
			case 100: return 4;
			case 150: return 5;
			case 200: return 6;
			case 300: return 7;
		}
		// A percent with no step (for example 120) falls back to index 4.
		return 4;

	}
	
	public static int getCSSStyleSheetState(){
		return cssState;
	}
	
	public static String getCSSLocation(){
		return cssLocation;
	}
	
	public static CSSStyleSheetImpl getCssStyleSheet(){
		return cssStyleSheet;
	}
	
	public static int getScaleFactorIndex(){
		return scaleFactorIndex;
	}

	public static int getScaleFactorValue(){
		return scaleFactorValue;
	}
	
	public static int getTextScaleFactorIndex(){
		return textScaleFactorIndex;
	}
	
	public static int getTextScaleFactorValue(){
		return textScaleFactorValue;
	}
	
}
