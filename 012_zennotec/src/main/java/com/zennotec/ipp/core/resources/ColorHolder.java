package com.zennotec.ipp.core.resources;

import org.eclipse.swt.graphics.Color;

/**
 * Contains the different types of colors (RGB) used in the CF GUI.
 * To dispose all colors, use the dispose() method.
 */
public class ColorHolder 
{
	/* basic colors */
	
    /** color used for the library background */
    public static Color libraryBackgroundColor = null;
    /** color used for the background of a group */
    public static Color groupBackgroundColor = null;
    /** color used for pushbutton buttons */
    public static Color pushButtonColor =  null; 
	/** color for text */
    public static Color textColor = null;
	/** color of a expand items header */
    public static Color expandItemHeaderColor = null;
	/** color of a expand items header title */
    public static Color expandItemTitleHeaderColor = null;
    /** color of a expand items disabled header */
    public static Color disabledHeaderColor = null;
    /** color of a expand items disabled title header */
    public static Color disabledTitleHeaderColor = null;
	/** color of the <i>shadow</i> around the active group in row compartments */
	public static Color shadowGAColor = null;	
	/** color of parameter background */
	public static Color parametersBackgroundColor = null;
	
	public static Color basicDialogColor = null;
	public static Color basicDialogFakeColor = null;

	/* functionline colors */
	
	/** Background color of a compartment in BasicView/OperationView */
	public static Color backgroundContainerColor = null;
	/** Background color of a page in BasicView/Operation */
	public static Color backgroundPageColor = null;
	/** Border color of a compartment in BasicView/OperationView */
	public static Color borderContainerColor = null;
	/** Border color of a page in BasicView/Operation */
	public static Color borderPageColor = null;
	/** Apllication compartment color */
	public static Color applicationColor = null;
	/** Neutral compartment color */
	public static Color neutralColor = null;
	/** Color within a compartment which indicates thats an operation is exit */ 
	public static Color filledColor = null;
	/** Color within a compartment which indicates thats an operation is done */
	public static Color filledUsedColor = null;
	/** Color within a compartment which indicates thats no operation is defined */
	public static Color emptyColor = null;
	/** Apllication page background color */
	public static Color applicationBackgroundColor = null;
	/** Apllication used page background color */
	public static Color applicationUsedColor = null;
	/** Empty compartment color */
	public static Color emptyContainerColor = null;
	/** Background color of an empty compartment (when no elements are in the compartment) */
	public static Color emptyContainerBackgroundColor = null;
	/** Empty page color */
	public static Color emptyPageColor = null;

	/** Outline color of create dialog */
	public static Color outlineProjectDialogColor = null;
	/** Background color of create dialog  */
	public static Color backgroundProjectDialogColor = null;
	/** Background color of content composite in create dialog */ 
	public static Color backgroundContentProjectDialogColor = null;
	/** Header color of create dialog */
	public static Color headerProjectDialogColor = null;
	/** Footer color of create dialog  */
	public static Color footerProjectDialogColor = null;
	/** Outline color of the content composite in create dialog  */
	public static Color outlineContentProjectDialogColor = null;
	
	/** light gray color of selection in GroupAlign widget */
	public static Color lightGrayBorderColor = null;
	/** gray color of background shadow in a collapse bar heading */
	public static Color expandBarHeadingGrayShadowColor = null;
	/** first blue color in a collaps bar heading */
	public static Color expandBarHeadingBlueFirstColor = null;
	/** second blue color in a collaps bar heading */
	public static Color expandBarHeadingBlueSecondColor = null; 
	/** blue green color in a collaps bar heading */
	public static Color expandBarHeadingBlueThirdColor = null;
	/** dark gray color of background shadow in a collapse bar heading */
	public static Color expandBarHeadingDarkGrayShadowColor = null;
	/** color of the focus outside at the borders of a control */
	public static Color focusOutsideColor = null;
	/** Color for shadow borders */
	public static Color shadowColor = null;
	/** Background color for tab folder help and tree help */ 
	public static Color helpBackgroundColor = null;
	/** Background color for text help and xml view */
	public static Color helpViewsBackgroundColor = null;
	/** Outline color of dialogs extendings the Dialog class */
	public static Color createDialogCompositeColor = null;
	/** Functionline background color compartments if some operations and application are usable */
	public static Color operationContainerBackgroundColor = null;
	/** Functionline scene element color if a scene is executable or not */
	public static Color sceneElementColor = null;
	
	public static Color neutralFunctionlineColor = null;
	
	
	
	/**
	 * Runs once, when the class is first used. Each Color is created in its own try block that
	 * swallows any Throwable. A failed creation therefore leaves only that field null, the
	 * remaining colors are still created, and class initialization itself does not fail. Callers
	 * must allow for any of these fields being null.
	 */
	static
	{
		// Every Color is built with a null device, so SWT has to find the device itself. If it
		// finds none, the constructor throws and the catch leaves the field null. A component
		// outside 0–255 throws IllegalArgumentException and ends the same way.
		try {
			libraryBackgroundColor = new Color(null, 241, 241, 241);
		} catch (Throwable t) {
		}
		try {
			groupBackgroundColor = new Color(null, 211, 211, 211);			
			
		} catch (Throwable t) {
		}
		try {
			pushButtonColor = new Color(null, 176, 181, 184);
		} catch (Throwable t) {
		}
		try {
			textColor = new Color(null, 0, 0, 0);
		} catch (Throwable t) {
		}
		try {
			expandItemHeaderColor = new Color(null, 18, 100, 159);
		} catch (Throwable t) {
		}
		try {
			expandItemTitleHeaderColor = new Color(null, 255, 255, 255);
		} catch (Throwable t) {
		}
		try {
			disabledHeaderColor = new Color(null,120,160,188);
		} catch (Throwable t) {
		}
		try {
			disabledTitleHeaderColor = new Color(null,196,221,222);
		} catch (Throwable t) {
		}
		try {
			shadowGAColor = new Color(null, 156, 156, 156);
		} catch (Throwable t) {
		}
		try {
			parametersBackgroundColor = new Color(null, 230, 230, 230);
		} catch (Throwable t) {
		}
		try {
			backgroundContainerColor = new Color(null, 234, 234, 234);			
		} catch (Throwable t) {
		}
		try {
			backgroundPageColor = new Color(null, 255, 255, 255);			
		} catch (Throwable t) {
		}
		try {
			borderContainerColor = new Color(null, 178, 178, 178);
		} catch (Throwable t) {
		}
		try {
			borderPageColor = new Color(null, 51, 153, 51);
		} catch (Throwable t) {
		}
		try {
			applicationColor = new Color(null, 237, 210, 116);
		} catch (Throwable t) {
		}
		try {
			neutralColor = new Color(null, 176, 181, 184);
		} catch (Throwable t) {
		}
		try {
			filledColor = new Color(null, 83, 92, 97);
		} catch (Throwable t) {
		}
		try {
			filledUsedColor = new Color(null, 157, 161, 164);
		} catch (Throwable t) {
		}
		try {
			emptyColor = new Color(null, 255, 255, 255);
		} catch (Throwable t) {
		}
		try {
			applicationBackgroundColor = new Color(null, 252, 238, 174);
		} catch (Throwable t) {
		}
		try {
			applicationUsedColor = new Color(null, 233, 220, 173);			
		} catch (Throwable t) {
		}
		// This is not a new Color: emptyContainerColor and neutralColor refer to the same object,
		// so disposing or changing one affects the other. The assignment must stay after
		// neutralColor is created, or this field is left null. It is the only color here that
		// depends on another, so the order of the other blocks has no effect.
		try {
			emptyContainerColor = neutralColor;			
		} catch (Throwable t) {
		}
		try {
			emptyContainerBackgroundColor = new Color(null, 225, 228, 230);			
		} catch (Throwable t) {
		}
		try {
			emptyPageColor = new Color(null, 161, 200, 253);
		} catch (Throwable t) {
		}
		try {
			outlineProjectDialogColor = new Color(null, 127, 157, 185);
		} catch (Throwable t) {
		}
		try {
			backgroundProjectDialogColor = new Color(null, 190, 194, 197);
		} catch (Throwable t) {
		}
		try {
			backgroundContentProjectDialogColor = new Color(null, 227, 231, 255);
		} catch (Throwable t) {
		}
		try {
			headerProjectDialogColor = new Color(null, 18, 100, 151);
		} catch (Throwable t) {
		}
		try {
			footerProjectDialogColor = new Color(null, 225, 228, 230);
		} catch (Throwable t) {
		}
		try {
			outlineContentProjectDialogColor = new Color(null, 122, 131, 136);
		} catch (Throwable t) {
		}
		try {
			lightGrayBorderColor  = new Color(null, 122, 126, 128);
		} catch (Throwable t) {
		}
		try {
			expandBarHeadingGrayShadowColor = new Color(null, 227, 227, 227);			
		} catch (Throwable t) {
		}
		try {
			expandBarHeadingBlueFirstColor = new Color(null, 153, 153, 204);			
		} catch (Throwable t) {
		}
		try {
			expandBarHeadingBlueSecondColor  = new Color(null, 102, 102, 153);
		} catch (Throwable t) {
		}
		try {
			expandBarHeadingBlueThirdColor = new Color(null, 102, 153, 153);			
		} catch (Throwable t) {
		}
		try {
			expandBarHeadingDarkGrayShadowColor  = new Color(null, 160, 160, 164);
		} catch (Throwable t) {
		}
		try {
			focusOutsideColor  = new Color(null, 0, 40, 70);
		} catch (Throwable t) {
		}
		try {
			shadowColor  = new Color(null, 192, 192, 192);
		} catch (Throwable t) {
		}
		try {
			helpBackgroundColor  = new Color(null, 255, 255, 255);
		} catch (Throwable t) {
		}
		try {
			helpViewsBackgroundColor  = new Color(null, 254, 253, 230);
		} catch (Throwable t) {
		}
		try {
			createDialogCompositeColor = new Color(null, 127, 157, 185);
		} catch (Throwable t) {
		}
		try {
			operationContainerBackgroundColor =  new Color(null, 0, 200, 0);
		} catch (Throwable t) {
		}	
		try {
			sceneElementColor = new Color(null, 175, 207, 251);
		} catch (Throwable t) {
		}
		try {
			basicDialogColor = new Color(null, 250, 0, 0);
		} catch (Throwable t) {
		}
		try {
			basicDialogFakeColor = new Color(null, 0, 250, 0);
		} catch (Throwable t) {
		}
		try {
			// 0x99 is 153, so this is the gray (153, 153, 153).
			neutralFunctionlineColor = new Color(null, 0x99, 0x99, 0x99);
		} catch (Throwable t) {
		}
	}
	
	
	/**
	 * Disposes all color resources
	 */
    public static void dispose()
	{
    	// Colors hold native resources until they are disposed. The null checks skip fields whose
    	// creation failed in the static block. The fields keep pointing at the disposed objects
    	// afterwards, and the static block never runs again. After this call the colors can
    	// therefore not be used or recreated within the same class loader.
    	if(libraryBackgroundColor != null)
    		libraryBackgroundColor.dispose();
    	if(groupBackgroundColor != null)
    		groupBackgroundColor.dispose();
    	if(pushButtonColor != null)
    		pushButtonColor.dispose();
    	if(textColor != null)
    		textColor.dispose();
    	if(expandItemHeaderColor != null)
    		expandItemHeaderColor.dispose();
    	if(expandItemTitleHeaderColor != null)
    		expandItemTitleHeaderColor.dispose();
    	if(disabledHeaderColor != null)
    		disabledHeaderColor.dispose();
    	if(disabledTitleHeaderColor != null)
    		disabledTitleHeaderColor.dispose();
    	if(shadowGAColor != null)
    		shadowGAColor.dispose();
    	if(parametersBackgroundColor != null)
    		parametersBackgroundColor.dispose();
		if(backgroundContainerColor != null)
			backgroundContainerColor.dispose();
		if(backgroundPageColor != null)
			backgroundPageColor.dispose();
		if(borderContainerColor != null)
			borderContainerColor.dispose();
		if(borderPageColor != null)
			borderPageColor.dispose();
		if(applicationColor != null)
			applicationColor.dispose();
		if(neutralColor != null)
			neutralColor.dispose();
		if(filledColor != null)
			filledColor.dispose();
		if(filledUsedColor != null)
			filledUsedColor.dispose();
		if(emptyColor != null)
			emptyColor.dispose();
		if(applicationBackgroundColor != null)
			applicationBackgroundColor.dispose();
		if(applicationUsedColor != null)
			applicationUsedColor.dispose();
		if(emptyContainerColor != null)
			emptyContainerColor.dispose();
		if(emptyContainerBackgroundColor != null)
			emptyContainerBackgroundColor.dispose();
		if(emptyPageColor != null)
			emptyPageColor.dispose();
		if(outlineProjectDialogColor != null)
			outlineProjectDialogColor.dispose();
		if(backgroundProjectDialogColor != null)
			backgroundProjectDialogColor.dispose();
		if(backgroundContentProjectDialogColor != null)
			backgroundContentProjectDialogColor.dispose();
		if(headerProjectDialogColor != null)
			headerProjectDialogColor.dispose();
		if(footerProjectDialogColor != null)
			footerProjectDialogColor.dispose();
		if(outlineContentProjectDialogColor != null)
			outlineContentProjectDialogColor.dispose();
		if(lightGrayBorderColor != null)
			lightGrayBorderColor.dispose();
		if(expandBarHeadingGrayShadowColor != null)
			expandBarHeadingGrayShadowColor.dispose();
		if(expandBarHeadingBlueFirstColor != null)
			expandBarHeadingBlueFirstColor.dispose();
		if(expandBarHeadingBlueSecondColor != null)
			expandBarHeadingBlueSecondColor.dispose();
		if(expandBarHeadingBlueThirdColor != null)
			expandBarHeadingBlueThirdColor.dispose();
		if(expandBarHeadingDarkGrayShadowColor != null)
			expandBarHeadingDarkGrayShadowColor.dispose();
		if(focusOutsideColor != null)
			focusOutsideColor.dispose();
		if(shadowColor != null)
			shadowColor.dispose();
		if(helpBackgroundColor != null)
			helpBackgroundColor.dispose();
		if(helpViewsBackgroundColor != null)
			helpViewsBackgroundColor.dispose();
		if(createDialogCompositeColor != null)
			createDialogCompositeColor.dispose();
		if(operationContainerBackgroundColor != null)
			operationContainerBackgroundColor.dispose();
		if(sceneElementColor != null)
			sceneElementColor.dispose();
		if(basicDialogColor != null)
			basicDialogColor.dispose();
		if(basicDialogFakeColor != null)
			basicDialogFakeColor.dispose();
		if(neutralFunctionlineColor != null)
			neutralFunctionlineColor.dispose();
	}
	
}
