package com.zalnoren.mgui.clipboard;

/**
 * The purpose of this class is to keep all the native Win32 dependencies separated
 * from the clipboard mechanism.
 * 
 */
class Win32Clipboard {
	
	public final static int CF_UNICODETEXT = 13;
	public final static int CF_TEXT = 1;
	
	public Win32Clipboard() {
		// This throw makes Clipboard's static setup fall back to AWT. It fires only when the
		// native layer cannot be reached, not when the clipboard holds no text.
		try {
			isClipboardFormatAvailable(CF_UNICODETEXT);
		} catch (UnsatisfiedLinkError e) {
            throw new Error("Native clipboard failed to start for this overlay/platform", e);
        }
	}
	
	public Object getData() {
        try {
            // Unicode text is preferred over CF_TEXT.
            if (isClipboardFormatAvailable(CF_UNICODETEXT)) {
                return getNClipboardData(CF_UNICODETEXT);
            } else if (isClipboardFormatAvailable(CF_TEXT)) {
                return getNClipboardData(CF_TEXT);
    	    }
        } catch (UnsatisfiedLinkError e) {
        	// A native link failure is printed and the call returns null.
        	e.printStackTrace();
        }
	    
		return null;
    }    
    
	public void setData(Object data) {
		if (data instanceof String) {
	        try {
	        	String text = (String)data;
                // CF_TEXT is tried only when the Unicode write reports false.
                if (setNClipboardData(text, CF_UNICODETEXT) == false) {
                    setNClipboardData(text, CF_TEXT);
                }
	        } catch (UnsatisfiedLinkError e) {
	        	e.printStackTrace();
	        }
        }
    }    
	
    private native static boolean isClipboardFormatAvailable(int clipId);
    private native static boolean setNClipboardData(String data, int clipId);
    private native static String getNClipboardData(int clipId);
}
