/*
 * Bridges text to the AWT system clipboard. setData wraps a String in a StringSelection and
 * installs it with this object as owner. getData reads the current contents, preferring the first
 * flavor and falling back to a text reader for the second. The Transferable methods accept only
 * the two flavors in the array, and ownership loss is ignored.
 */
package com.zalnoren.mgui.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * The purpose of this class is to keep all the AWT dependencies separated
 * from the clipboard mechanism. The com.zalnoren.mgui.clipboard.Clipboard class
 * does not use AWT directly; it loads this class by reflection when the
 * AWT system clipboard is to be used.
 */
class ClipboardAWT implements Transferable, ClipboardOwner {

	DataFlavor[] flavors = {
		DataFlavor.stringFlavor, DataFlavor.plainTextFlavor
	};

	public ClipboardAWT() {
		super();
	}
	
    // implementation of the java.awt.datatransfer.ClipboardOwner interface
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                              Transferable contents) {
    }

	//========================================================================================
	// implementation of the Transferable interface

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Flavors are compared by reference, so only the DataFlavor constants themselves are
		// accepted, not equal but separate instances.
		if (isDataFlavorSupported(flavor) == false) {
			throw new UnsupportedFlavorException(flavor);
		}
		Object data = getData();
		if (flavor == flavors[0] && data instanceof String) {
			data = new StringSelection((String)data);
		}
		return data;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor == flavors[0] || flavor == flavors[1];
	}

	public Object getData() {
        Toolkit kit = Toolkit.getDefaultToolkit();
        java.awt.datatransfer.Clipboard clipboard = kit.getSystemClipboard();
        Transferable contents = clipboard.getContents(this);
		// The second flavor is tried only when the first is unsupported; if neither is supported,
		// flavor stays null and the method returns null.
		boolean besure = contents.isDataFlavorSupported(flavors[0]);
		DataFlavor flavor = besure ? flavors[0] : null;
		if (besure == false) {			
			if (contents.isDataFlavorSupported(flavors[1])) {
				flavor = flavors[1];
			}
		}
		try {
			// The plain-text flavor is read through its Reader into a String, and any exception
			// while reading or transferring yields null.
			if (flavor == flavors[1]) {
				return readText(flavor.getReaderForText(contents));
			}
			return (flavor != null ? contents.getTransferData(flavor) : null);
		} catch (Throwable t) {
		}
		return null;
	}

	private static String readText(java.io.Reader reader) throws IOException {
		try {
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			int n;
			// Reads 1024-char chunks until -1; the finally block closes the reader even if a read
			// throws.
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	public void setData(Object data) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        java.awt.datatransfer.Clipboard clipboard = kit.getSystemClipboard();
		// Non-String data, including null, leaves the system clipboard unchanged.
		if (clipboard != null && data instanceof String) {
			clipboard.setContents(new StringSelection((String)data), this);
		}
	}
}
