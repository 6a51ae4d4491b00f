/*
 * Models an exponential block with one input, one output and a 56 by 40 defaultSize; its property
 * descriptors are loaded from EXPElement.xml and a localized properties file when the class
 * initializes, and are then looked up under the same ID in MetaDataManager.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class EXPElement extends Element {
	public EXPElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_exponential.png");
	public final Dimension defaultSize = new Dimension(56,40);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "EXPElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	/**
	 * Load failures are logged and not rethrown.
	 */
	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(EXPElement.class, "Failed to load configuration XML",
					t);
		}
	}

	/**
	 * The one-in, one-out terminal counts are applied only by this constructor; the parent-taking
	 * constructor leaves Element's defaults.
	 */
	public EXPElement() {
		this(null);
		setInTerminalsCount((byte)1);
        setOutTerminalsCount((byte)1);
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
