/*
 * Defines a one-input, two-output element drawn with a logarithm icon. Its static initializer
 * registers property metadata under LOGElement, which getPropertyDescriptors returns. Output
 * anchor 1 carries the localized invalid-operation tooltip. Terminal counts are set only in the
 * no-argument constructor.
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

public class LOGElement extends Element {
	
	/**
	 * Makes only the super call; terminal counts are added in the no-argument constructor.
	 */
	public LOGElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_logarithm.png"); //$NON-NLS-1$

	/**
	 * 56 wide, 60 tall.
	 */
	public final Dimension defaultSize = new Dimension(56, 60);
	
	private static final long serialVersionUID = 1;
	
	private static String XML_ID = "LOGElement"; //$NON-NLS-1$
	
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model"; //$NON-NLS-1$
	
	static {
		// A Throwable from loading is logged, so the class still initializes.
		try {
			// Load meta-data
			MetaDataManager.load(
				XML_ID,
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + ".xml"), //$NON-NLS-1$
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + '_' + 
					MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$
		} catch (Throwable t) {
			LogUtil.logError(LOGElement.class, "Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	public LOGElement() {
		this(null);
		// One input and two outputs, set once the chained constructor has run.
		setInTerminalsCount((byte)1);
		setOutTerminalsCount((byte)2);
	}
	
	public Image getIcon() {
		return ICON;
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
	
	public String getOutputToolTipText(int anchor) {
		
		String tt = null;
		switch (anchor) {
			// Output anchor 1 is labeled as the invalid-operation output; the rest use inherited
			// text.
			case 1:
				tt = Resources.getString("InvalidOpTT"); //$NON-NLS-1$
				break;
			default:
				tt = super.getOutputToolTipText(anchor);
				break;
		}

		return tt;
	}
}
