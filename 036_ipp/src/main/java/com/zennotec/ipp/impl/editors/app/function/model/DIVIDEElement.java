/*
 * Models a division block whose property descriptors load from DIVIDEElement.xml and a localized
 * properties file when the class initializes. Output 1 is labelled as the division-by-zero output,
 * and other outputs use Element's text.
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

public class DIVIDEElement extends Element {
	public DIVIDEElement(IGenericContainer parent) {
		super(parent);
	}

	/**
	 * Created once at class load and shared by every instance.
	 */
	public static final Image ICON = createImage("IP_LB_LE_divider.png");
	public final Dimension defaultSize = new Dimension(56,60);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "DIVIDEElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	/**
	 * Load errors are logged rather than thrown, so the class stays loadable without its
	 * descriptors.
	 */
	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(DIVIDEElement.class, "Failed to load configuration XML",
					t);
		}
	}

	/**
	 * Only this constructor sets two inputs and two outputs; building through the parent-taking
	 * constructor keeps Element's default terminal counts.
	 */
	public DIVIDEElement() {
		this(null);
		setInTerminalsCount((byte)2);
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

	public String getOutputToolTipText(int i) {
		String tt = null;
		switch(i)
		{
			case 1:
				tt = Resources.getString("DivBy0TT"); 
				break;

			default:
				tt = super.getOutputToolTipText(i);
		}
		return tt;
	}
}
