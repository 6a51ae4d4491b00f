package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;
import com.zalnoren.mgui.Env;

import java.util.Properties;
import java.util.Vector;

/**
 * The FontPanel is responsible for saving, loading and updating the
 * value properties that have influence on the fonts operations. Also some
 * useful functions that help for selecting the font size and obtaining currently used encodings are included.
 */

public class FontPanel {

	/**
	 * Read once when the class initializes; only the system property value "true", in any case,
	 * turns the font diagnostics on.
	 */
	public static final boolean FONT_DUMP = Boolean.getBoolean("browser.render.fonts.dump");

	/**
	 * Default font Size in pixels.
	 */
	public static int DEFAULT_FONT_SIZE;
	/**
	 * Default font size for the MGUI components; adjusted to a valid size
	 * when bitmap fonts are used.
	 */
	public static int DEFAULT_FONT_SIZE_MGUI;
	/**
	 * Default font family.
	 */
	public static String DEFAULT_FONT_FAMILY;
	
	/**
	 * Index of the active size table in setFontSizeID; tables exist for IDs 0 to 4.
	 */
	public static int fontSizeID;
	
	/**
	 * Seven sizes, one per font tag index 0 to 6; setFontSizeID replaces the table, so this one
	 * stays only if no ID from 0 to 4 is ever set.
	 */
	public static int[] sizeMap = {10, 12, 14, 16, 24, 30, 42};
	/**
	 * Screen resolution in dots per inch; 1 point = 1/72 inch.
	 */
	public static int DPI = 96;

	/**
	 * Fixed-point value scaled by 10000 and kept in step with DPI by setDPI; 96 dpi gives 96 *
	 * 10000 / 72 = 13333.
	 */
	public static long pointsPerPixel = 13333L;
    
	/**
	 * The current encoding.
	 */
	public static String encoding;
	
	/**
	 * Array of all registered encodings.
	 */
	public static String[] encodingList;

	public static String[] encodingNames;

	/**
	 * The current language.
	 */
	private static String language;
	
	/**
	 * Array of all registered languages.
	 */
	public static String[] languageList;

	

	/**
	 * Loads language, encoding and font properties from the ini settings
	 * and set them to the ConnectionContext.
	 */
	public static void loadProperties() {
	    String temp = IniManager.getPropeties("Fonts");
		languageList = IniManager.getArrayProperty("Languages_List", 
				    new String[] {
				        "en",
						"bg",
						"fr",
						"de"
					},
					temp
				);
	
		// Falls back to the first listed language, so Languages_List must not be empty.
		language = IniManager.getStringProperty("Default_Language", 
				languageList[0],
				temp
			);

		String[] defaultEncodingList = {
			"ASCII", "ISO8859_1", "Cp1251", "Cp1252",
			"Unicode", "UnicodeBig", "UnicodeLittle", "UTF8", "UTF16"
		};
		encoding = IniManager.getStringProperty("Default_Encoding", 
			       "",
				   temp
			);
		encodingList = IniManager.getArrayProperty("Encodings_List", 
			    defaultEncodingList,
			    temp
		);
		// The default names line up by index with the default encoding list, nine entries each.
		encodingNames = IniManager.getArrayProperty("Encodings_Names", 
			    new String[] {
					"ASCII",
					"Western",
					"Cyrillic",
					"Western",
					"Unicode",
					"Unicode",
					"Unicode",
					"Unicode",
					"Unicode"
				},
				temp
		);
		// Must follow the language lookup above, since it publishes that value.
		updateSystemProperties();

		// The family is resolved before the size below because bitmap size validation takes the
		// family.
		DEFAULT_FONT_FAMILY = IniManager.getStringProperty("Font_Family", 
									"Serif", 
									temp
							).toLowerCase();
		if(FONT_DUMP){
			System.out.println("load default font " + DEFAULT_FONT_FAMILY);
		}
		DEFAULT_FONT_FAMILY = BrowserUtils.getValidFontFamily(DEFAULT_FONT_FAMILY);
		if(DEFAULT_FONT_FAMILY == null) {
			if(FONT_DUMP){
				System.out.println("no valid default font, use Arial");
			}
			DEFAULT_FONT_FAMILY = "Arial";
        }

        fontSizeID = IniManager.getIntProperty("Font_Size_ID", 2, temp);
        // Builds the size table and default sizes; the ID is stored even when it is outside 0 to
        // 4.
        setFontSizeID(fontSizeID);
		// The default of 96 reproduces the initial pointsPerPixel of 13333.
		setDPI(IniManager.getIntProperty("DPI", 96, temp));
		((ConnectionContext) getContext()).setString(10308, encoding);
		((ConnectionContext) getContext()).setObject(10309, encodingList);
		((ConnectionContext) getContext()).setObject(10310, encodingNames);
	}

	
	
	/**
	 * Properties rejects null values, so language must be set before this runs.
	 */
	public static void updateSystemProperties() {
		Properties props = System.getProperties();
		props.put("browser.language.pages", language);
		props.put("user.language", language);
        System.setProperties(props);
	}
	
	/**
	 * Sets the encoding properties to the ConnectionContext and saves
	 * language, encoding and font properties to the ini settings.
	 */
	public static void saveProperties() {
		((ConnectionContext) getContext()).setString(10308, encoding);
		((ConnectionContext) getContext()).setObject(10309, encodingList);
		((ConnectionContext) getContext()).setObject(10310, encodingNames);
		
	    // Keys match those read in loadProperties; each entry ends with ';', and list values come
	    // from getString.
	    String props = 
	        "Font_Size_ID=" + fontSizeID  + ";" +
	        "DPI=" + DPI + ";" +
	        "Font_Family=" + DEFAULT_FONT_FAMILY + ";" +
	        "Default_Encoding=" + encoding + ";" +
	        "Encodings_List=" + getString(encodingList) + ";" +
	        "Encodings_Names=" + getString(encodingNames) + ";" +
	        "Default_Language=" + language + ";" +
	        "Languages_List=" + getString(languageList) + ";";
	    
	    IniManager.setPropeties("Fonts", props);
	}
	
	/**
	 * Returns a string that contains all strings from the passed array, each followed by ','.
	 * @param array
	 * @return the concatenated Strings
	 */
	private static String getString(String[] array){
	    // For {"a", "b"} the result is "a,b," with a trailing comma; an empty array gives "".
	    String result = "";
	    for(int i = 0; i < array.length; i++){
	        result +=  array[i]  + ",";
	    }
	    return result;    
	}
	
	/**
	 * @param dpi2 The DPI screen resolution.
	 */
	public static void setDPI(int dpi2){
		FontPanel.DPI = dpi2;
		// Integer division truncates: 120 dpi gives 1200000 / 72 = 16666.
		pointsPerPixel = dpi2 * 10000L / 72L;  
	}
	
	/**
	 * @return The system independent font size ID.
	 * It is used to get the size of each font tag.
	 */
	public static int getFontSizeID() {
		return fontSizeID;
	}
	
	/**
	 * Returns the array of registered encodings for the
	 * pages.
	 * @return The array of encodings.
	 */
	public static String[] getEncodingList() {
		return encodingList;
	}

	/**
	 * Gets the current encoding for the pages.
	 * @param context The ConnectionContext.
	 * @return The current encoding.
	 */
	public static String getCurrentEncoding(BrowserContext context) {
		return ((ConnectionContext) context).getString(10308);
	}

	/**
	 * Gets the current language for the pages.
	 * @return The current language (locale).
	 */
	public static String getCurrentLanguage() {
		return language;
	}

	/**
	 * Sets the current language for the pages.
	 * @param s The language.
	 */
	public static void setCurrentLanguage(String s) {
		language = s;
        updateSystemProperties();
	}

	/**
	 * Returns the size mapped to a font tag index in the current size mapping.
	 * @param index The font tag index.
	 * @return The font size for that index
	 */
	public static int getFontSize(int index) {
		// Valid indices are 0 to 6; any other index throws ArrayIndexOutOfBoundsException.
		return sizeMap[index];
	}

	/**
     * @param sizeID The system independent font size ID.
     */
	public static void setFontSizeID(int sizeID){
	   fontSizeID = sizeID;
	    // Any other ID matches no case and keeps the previous table.
	    switch(sizeID) {
	        case 0:
	            sizeMap = new int[] {8, 9, 11, 13, 16, 21, 32};
	            break;
	        case 1:
	            sizeMap = new int[] {9, 11, 12, 16, 21, 27, 34};
	            break;
	        case 2:
	            sizeMap = new int[] {10, 12, 16, 18, 24, 32, 36};
	            break;
	        case 3:
	            sizeMap = new int[] {12, 16, 18, 21, 27, 36, 40};
	            break;
	        case 4:
	            sizeMap = new int[] {16, 18, 21, 24, 32, 38, 42};
	    }
	    
	    // Index 2 becomes the default page size and index 1 the MGUI size; ID 2 gives 16 and 12.
	    DEFAULT_FONT_SIZE = sizeMap[2];
	
	    DEFAULT_FONT_SIZE_MGUI = sizeMap[1]; 

	    if (BrowserUtils.isBitMapFonts) {
	        // With bitmap fonts both sizes are replaced by a size valid for the current family.
	        DEFAULT_FONT_SIZE = BrowserUtils.getValidFontSize(DEFAULT_FONT_FAMILY, DEFAULT_FONT_SIZE);
	        DEFAULT_FONT_SIZE_MGUI = BrowserUtils.getValidFontSize(DEFAULT_FONT_FAMILY,	DEFAULT_FONT_SIZE_MGUI);
	    }
	    if(FONT_DUMP) {
	    	System.out.println("default font size " + DEFAULT_FONT_SIZE);
	    	System.out.println("default mgui font size: " + DEFAULT_FONT_SIZE_MGUI);
	    }
	}
	
	/**
	 * Updates the default font and its size for all browser views. This is called after a font
	 * change. 
	 * @param family - the font family
	 * @param sizeID - the system independent font size ID
	 */
	public static void setFont(String family, int sizeID) {
		DEFAULT_FONT_FAMILY = family;
	    setFontSizeID(sizeID);
		BrowserView[] browserViews = Browser.getInstance().getBrowserViews();
		// Each view re-applies its settings so the new font takes effect.
		for (int i = 0; i < browserViews.length; i++) {
			((BrowserViewImpl)browserViews[i]).getBrowserApp().settingsChanged(false, true, false);
		}
	}
	
	/**
	 * Obtains the encoding representation.
	 * @param s the user representation of the encoding in the font panel
	 * @return the encoding ID, or an empty string for "Auto"
	 */
	public static String getEncodingID(String s){
		// Only the first '(' counts: "Western (Cp1252)" gives "Cp1252", "X (UTF8" gives "UTF8",
		// and text without '(' is returned unchanged.
		int index = s.indexOf("(");
		//one side braces 
		if( index != -1){
			int fInd = s.indexOf(")", index);
			if(fInd != -1){
				s = s.substring(index + 1, fInd);
			} else {
				s = s.substring(index + 1);
			}
		}
		// Checked after stripping, so "(Auto)" also maps to "".
		if(s.equals("Auto")){
		  s = "";
		}
		return s;
	}
	
	/**
	 * Adds a string to an array of strings.
	 * @param array the base array of Strings
	 * @param s the string to be added if not in the array
	 * @return a new array containing the old elements and the new one
	 */
	public static String[] addString(String[] array, String s){
		Vector vec = new Vector();
		boolean contain = false;
		for(int i = 0; i < array.length; i++){
			// Stored entries are trimmed before comparing and s is not; order and duplicates are
			// kept, s goes last only when absent, and a new array is always returned.
			if(array[i].trim().compareTo(s) == 0){
				contain = true;
			}
			vec.addElement(array[i]);
		}
		if(!contain){
			vec.addElement(s);
		}
		String[] res = new String[vec.size()];
		vec.copyInto(res);
		return res;
	}
	
	public static BrowserContext getContext() {
	    return BrowserContext.getDefaultBrowserContext();
	}
	
	public static String[] getFonts() {
		return Env.getShared().getFontList();
	}
	
	
	
}
