/*
 * Models a delay block with two inputs and two outputs that always keeps its 56 by 60 default
 * size. Its property descriptors are read from DELAYERElement.xml plus a localized properties file
 * when the class first loads, and are fetched from MetaDataManager under the same ID. Tool tips
 * override only index 1: input 1 reads as the delay time and output 1 as the error output, while
 * index 0 and any other index come from Element.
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

public class DELAYERElement extends Element {
	public static final Image ICON = createImage("IP_LB_LE_delayer.png");
	public final Dimension defaultSize = new Dimension(56,60);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "DELAYERElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	/**
	 * A failure to find or parse either resource is logged and not rethrown, so the class still
	 * loads.
	 */
	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(DELAYERElement.class, "Failed to load configuration XML",
					t);
		}
	}

	public PropertyDescriptorGroup getPropertyDescriptors()
	{
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}


	public DELAYERElement() {
		this(null);
	}

	public DELAYERElement(IGenericContainer parent) {
		super(parent);
		setInTerminalsCount((byte)2);
        setOutTerminalsCount((byte)2);
	}

	/**
	 * Returns the icon.
	 */
	public Image getIcon() {
		return ICON;
	}

	/**
	 * The argument is ignored and defaultSize is passed up instead, so a resize never moves the
	 * element away from 56 by 60.
	 */
	public void setSize(Dimension d) {
		super.setSize(defaultSize);
	}

	public String getInputToolTipText(int i) {
		String tt = null;
		switch(i)
		{	
			case 1:
				tt = Resources.getString("DelayTimeTT"); 
				break;

			default:
				tt = super.getInputToolTipText(i);
		}
		return tt;
	}

	public String getOutputToolTipText(int i) {
		String tt = null;
		switch(i)
		{
			case 1:
				tt = Resources.getString("ErrorTT"); 
				break;

			default:
				tt = super.getOutputToolTipText(i);
		}
		return tt;
	}

}
