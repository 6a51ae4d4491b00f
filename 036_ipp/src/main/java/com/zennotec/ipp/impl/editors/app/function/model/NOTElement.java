/*
 * Model of a single-input, single-output NOT block of fixed size. Its property metadata is loaded
 * once into MetaDataManager by the static block and returned by getPropertyDescriptors.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class NOTElement extends Element {
	
	public static final Image ICON = createImage("IP_LB_LE_NOT.png");
	public final Dimension defaultSize = new Dimension(56, 40); 

	private static final long serialVersionUID = 1L;
	private static String XML_ID = "NOTElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(NOTElement.class, "Failed to load configuration XML", t);
		}
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}


	public NOTElement () {
		this(null);	
	}

	/**
	 * Both constructors end here, so every instance gets one input and one output terminal
	 * whichever way it is built.
	 */
	public NOTElement (IGenericContainer parent) {
		super(parent);
		setInTerminalsCount(1);
		setOutTerminalsCount(1);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public void setSize(Dimension d) {
		super.setSize(defaultSize);
	}
}
