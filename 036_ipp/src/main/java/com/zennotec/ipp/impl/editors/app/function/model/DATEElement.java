/*
 * Models a date block with one input and two outputs, whose property descriptors come from an XML
 * resource loaded once when the class initializes and are then fetched from MetaDataManager by
 * XML_ID. Tool tips are looked up in Resources by key: the input always reads as the enable input,
 * output 0 as the date, output 1 as the time, and any other output index falls back to Element.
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

public class DATEElement extends Element {
	public DATEElement(IGenericContainer parent) {
		super(parent);
		setInTerminalsCount((byte)1);
        setOutTerminalsCount((byte)2);
	}

	/**
	 * Created once when the class loads and shared by every instance.
	 */
	public static final Image ICON = createImage("IP_LB_LE_date.png");
	public final Dimension defaultSize = new Dimension(56,60);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "DATEElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	/**
	 * Loads DATEElement.xml and DATEElement_<language>.properties from the model package path; any
	 * Throwable is logged and swallowed, so the class still initializes.
	 */
	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(DATEElement.class, "Failed to load configuration XML",
					t);
		}
	}

	/**
	 * Terminal counts are also set in the one-argument constructor. The parent constructor leaves them at Element's defaults.
	 */
	public DATEElement() {
		this(null);
		setInTerminalsCount((byte)1);
        setOutTerminalsCount((byte)2);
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

	/**
	 * The index is ignored, so every input gets the same enable tool tip.
	 */
	public String getInputToolTipText(int i) {
		String tt = Resources.getString("EnableTT"); 
		return tt;
	}

	public String getOutputToolTipText(int i) {

		String tt = null;
		switch(i)
		{
			case 0:
				tt = Resources.getString("DateTT"); 
				break;

			case 1:
				tt = Resources.getString("TimeTT"); 
				break;

			default:
				tt = super.getOutputToolTipText(i);
		}
		return tt;
	}
}
