/*
 * Element with two inputs, A and B, and two outputs, "1" and "2", of which the second is listed in
 * inversedOutputs. Its property descriptor group is loaded once at class initialization under
 * "GREATEREQUALElement".
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class GREATEREQUALElement extends Element {

	public static final Image ICON = createImage("IP_LB_LE_ greater_equal.png");
	/**
	 * With two terminals per side, getSize computes (2 + 1) * 20 + 1 = 61.
	 */
	public final Dimension defaultSize = new Dimension(56, 60);
	private static final long serialVersionUID = 1L;
	private static String XML_ID = "GREATEREQUALElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			// Errors while loading the resources are logged rather than thrown, so the class still
			// initializes.
			MetaDataManager.load(XML_ID,
					LogicEditorApplication.class
							.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(GREATEREQUALElement.class, "Failed to load configuration XML", t);
		}
	}

	public GREATEREQUALElement() {
		this(null);
		setInTerminalsCount(2);
		setOutTerminalsCount(2);
		// Marks output index 1, the terminal named "2"; only this constructor does so.
		inversedOutputs.addElement(1);
	}

	/**
	 * Sets no terminals and marks no output; both happen only in the no-argument constructor.
	 */
	public GREATEREQUALElement(IGenericContainer parent) {
		super(parent);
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
