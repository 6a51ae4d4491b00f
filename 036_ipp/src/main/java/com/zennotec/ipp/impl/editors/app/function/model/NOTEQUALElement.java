/*
 * Model of a not-equal comparison block with two inputs and two outputs. Its property metadata is
 * loaded once into MetaDataManager under XML_ID by the static block and served by
 * getPropertyDescriptors.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class NOTEQUALElement extends Element {

	public NOTEQUALElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_not_equal.png");
	public final Dimension defaultSize = new Dimension(56, 60); 

	private static final long serialVersionUID = 1L;
	private static String XML_ID = "NOTEQUALElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		// A failed load is logged and not rethrown, so the class still initialises.
		try {
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(NOTEQUALElement.class, "Failed to load configuration XML", t);
		}
	}

	/**
	 * Only this no-argument constructor sets up the terminals, and it lists output index 1, the
	 * second output, in inversedOutputs; the parent constructor does neither.
	 */
	public NOTEQUALElement () {
		this(null);
		setInTerminalsCount(2);
		setOutTerminalsCount(2);
		inversedOutputs.addElement(1);
		
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
}
