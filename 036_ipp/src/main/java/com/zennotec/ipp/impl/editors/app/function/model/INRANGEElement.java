/*
 * Defines a three-input, three-output element drawn with a within-range icon; the tooltips label
 * inputs 1 and 2 as the range minimum and maximum. A static initializer registers property
 * metadata under INRANGEElement, which getPropertyDescriptors returns. Only the no-argument
 * constructor sets the terminal counts and marks output 1 as inverted; the parent-taking
 * constructor makes just the super call.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class INRANGEElement extends Element {
	
	/**
	 * Makes only the super call; terminal counts and the inverted output are set in the
	 * no-argument constructor.
	 */
	public INRANGEElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_within_range.png");
	
	/**
	 * 56 wide and 80 tall.
	 */
	public final Dimension defaultSize = new Dimension(56, 80);
	
	private static final long serialVersionUID = 1;
	
	private static String XML_ID = "INRANGEElement";
	
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		// Load failures of any kind are logged so that class initialization still completes.
		try {
			// Load meta-data
			MetaDataManager.load(
				XML_ID,
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + '_' + 
					MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(INRANGEElement.class, "Failed to load configuration XML", t);
		}
	}

	public INRANGEElement() {
		// The parent-taking constructor runs first, so the counts set next replace anything it
		// left behind.
		this(null);
		setInTerminalsCount((byte)3);
		setOutTerminalsCount((byte)3);

		// Records output index 1, autoboxed as an Integer, in the inherited inversedOutputs list.
		inversedOutputs.addElement(1);
	}
	
	public Image getIcon() {
		return ICON;
	}
	
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
	
	public String getInputToolTipText(int anchor) {
		
		String tt = null;
		// Inputs 1 and 2 name the lower and upper range bounds; any other input anchor uses the
		// inherited text.
		switch (anchor) {
			case 1:
				tt = Resources.getString("RangeMinTT");
				break;
			case 2:
				tt = Resources.getString("RangeMaxTT");
				break;
			default:
				tt = super.getInputToolTipText(anchor);
				break;
		}

		return tt;
	}
	
	public String getOutputToolTipText(int anchor) {
		
		String tt = null;
		// Only output anchor 2 has its own text, the error tooltip.
		switch (anchor) {
			case 2:
				tt = Resources.getString("ErrorTT");
				break;
			default:
				tt = super.getOutputToolTipText(anchor);
				break;
		}

		return tt;
	}	
}
