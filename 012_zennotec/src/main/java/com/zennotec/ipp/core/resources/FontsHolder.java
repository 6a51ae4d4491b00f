package com.zennotec.ipp.core.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared Arial fonts, created once when the class is first used. Sizes are in points.
 */
public class FontsHolder
{
	/* Font for basic controls: buttons, text inputs, ...*/
	public static Font BASIC_CONTROLS_FONT 	= null;
	
	/* Font for headings, subheadings, etc.*/
	public static Font HEADINGS_FONT 		= null;
	
	/* Font for applying to group widgets */
	public static Font BASIC_GROUP_FONT		= null;
	
	/* Font for dialogs, tab entries, etc */
	public static Font BOLD_8_FONT			= null;
	
	/** ExpandItemsHeader Arial, scalable, black, size 12, bold */
	public static Font BOLD_EXPAND_HEADER_FONT = null;

	/** Arial, scalable, black, size 9, bold */
	public static Font ARIAL_9_BOLD = null;
	/** Arial, scalable, black, size 11, bold */
	public static Font ARIAL_11_BOLD = null;	
	/** Arial, scalable, black, size 12, bold */
	public static Font ARIAL_12_BOLD = null;
	/** Arial, scalable, black, size 18, no style */
	public static Font ARIAL_18_NONE = null;
	
	
	
	static
	{
		// Display.getCurrent() returns null unless the calling thread is a UI thread, so the class
		// should first be touched from that thread. Nothing in this block is caught. A failure
		// throws ExceptionInInitializerError, and later uses of the class fail with
		// NoClassDefFoundError.
		Display display = Display.getCurrent ();
		
		FontData basicdata  = new FontData("Arial", 8, SWT.NORMAL);
		BASIC_CONTROLS_FONT	= new Font(display, basicdata );
		
		FontData headingsdata	= new FontData("Arial", 14, SWT.BOLD);
		HEADINGS_FONT			= new Font(display, headingsdata);
		
		// Same font data as BOLD_8_FONT below but a separate Font object with its own native
		// handle. The same holds for BOLD_EXPAND_HEADER_FONT and ARIAL_12_BOLD.
		FontData groupdata = new FontData("Arial", 8, SWT.BOLD);
		BASIC_GROUP_FONT = new Font(display, groupdata);

		FontData data8bold = new FontData("Arial", 8, SWT.BOLD);
		BOLD_8_FONT = new Font(display, data8bold);
		
		FontData data11bold = new FontData("Arial", 11, SWT.BOLD);
		ARIAL_11_BOLD = new Font(display, data11bold);
				
        FontData expandData = new FontData("Arial", 12, SWT.BOLD);
        BOLD_EXPAND_HEADER_FONT = new Font(display, expandData);
		
		FontData data12bold = new FontData("Arial", 12, SWT.BOLD);
		ARIAL_12_BOLD = new Font(display, data12bold);
		
		FontData data9bold = new FontData("Arial", 9, SWT.BOLD);
		ARIAL_9_BOLD = new Font(display, data9bold);
		
		FontData data18none = new FontData("Arial", 18, SWT.NONE);
		ARIAL_18_NONE = new Font(display, data18none);
	}
}
