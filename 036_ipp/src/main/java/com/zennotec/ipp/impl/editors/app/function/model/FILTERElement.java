/*
 * Element with one input and one output. It returns a shared icon and a property descriptor group
 * that is loaded once at class initialization under the id "FILTERElement".
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class FILTERElement extends Element {

	public static final Image ICON = createImage("IP_LB_LE_filter.png");
	/**
	 * With one terminal per side, getSize computes a height of (1 + 1) * 20 + 1 = 41.
	 */
	public final Dimension defaultSize = new Dimension(56, 40);
	private static final long serialVersionUID = 1L;
	private static String XML_ID = "FILTERElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		// Reads FILTERElement.xml and a properties file suffixed with the localization language;
		// any Throwable is logged, so the class still initializes.
		try {
			MetaDataManager.load(XML_ID,
					LogicEditorApplication.class
							.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(FILTERElement.class, "Failed to load configuration XML", t);
		}
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}

	public FILTERElement() {
		// Terminal counts are set only in this no-argument constructor; an instance built with a
		// parent starts with none.
		this(null);
		setInTerminalsCount(1);
		setOutTerminalsCount(1);
	}

	public FILTERElement(IGenericContainer parent) {
		super(parent);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}
}
