/*
 * Models an equality comparison block with two inputs and two outputs, whose property descriptors
 * come from EQUALElement.xml and a localized properties file loaded once at class initialization
 * and then fetched by XML_ID.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class EQUALElement extends Element {
	public EQUALElement(IGenericContainer parent) {
		super(parent);
	}

	/**
	 * Created once at class load and shared by every instance.
	 */
	public static final Image ICON = createImage("IP_LB_LE_equal.png");
	public final Dimension defaultSize = new Dimension(56,60);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "EQUALElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	/**
	 * Any Throwable while loading is logged and swallowed, so the class still initializes.
	 */
	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(EQUALElement.class, "Failed to load configuration XML",
					t);
		}
	}

	/**
	 * Terminal counts and the inverted output 1 are set only here; an instance made with a parent
	 * keeps Element's defaults and does not mark output 1 as inverted.
	 */
	public EQUALElement() {
		this(null);
		setInTerminalsCount((byte)2);
        setOutTerminalsCount((byte)2);
        // Make the not equal output show the inverse circle
        inversedOutputs.addElement(1);
	}

	/**
	 * Returns the icon.
	 */
	public Image getIcon() {
		return ICON;
	}

	public PropertyDescriptorGroup getPropertyDescriptors()
	{
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
}
