/*
 * Defines a two-input, one-output element drawn with a lock icon, whose input anchor 1 carries the
 * localized lock tooltip. A static initializer registers property metadata under LOCKElement,
 * which getPropertyDescriptors returns. Terminal counts are set only in the no-argument
 * constructor.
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

public class LOCKElement extends Element {
	
	/**
	 * Makes only the super call; the counts come from the no-argument constructor.
	 */
	public LOCKElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_lock.png");
	
	public final Dimension defaultSize = new Dimension(56, 60);
	
	private static final long serialVersionUID = 1;
	
	private static String XML_ID = "LOCKElement";
	
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		// Failures while loading the XML or properties are logged, and class loading continues.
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
			LogUtil.logError(LOCKElement.class, "Failed to load configuration XML", t);
		}
	}

	public LOCKElement() {
		this(null);
		// Two inputs and one output, applied after chaining to the parent-taking constructor.
		setInTerminalsCount((byte)2);
		setOutTerminalsCount((byte)1);
	}
	
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
	
	public Image getIcon() {
		return ICON;
	}
	
	public String getInputToolTipText(int anchor) {
		
		String tt = null;
		switch (anchor) {
			// Input anchor 1 gets the LockTT text; every other input falls through to the
			// superclass.
			case 1:
				tt = Resources.getString("LockTT");
				break;
			default:
				tt = super.getInputToolTipText(anchor);
				break;
		}

		return tt;
	}	
}
