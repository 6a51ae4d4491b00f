/*
 * Model of an on/off delayer block with three inputs and two outputs at a fixed 56 by 80 size.
 * Property metadata is loaded into MetaDataManager once by the static block and served by
 * getPropertyDescriptors. The tooltip overrides give input anchors 1 and 2 and output anchor 1
 * their own localized texts and leave the rest to Element.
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

public class ONOFFDELAYERElement extends Element {
	
	public static final Image ICON = createImage("IP_LB_LE_onoff_delayer.png");
	public final Dimension defaultSize = new Dimension(56, 80); 

	private static final long serialVersionUID = 1L;
	private static String XML_ID = "ONOFFDELAYERElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(ONOFFDELAYERElement.class, "Failed to load configuration XML", t);
		}
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}


	public ONOFFDELAYERElement () {
		this(null);	
	}

	public ONOFFDELAYERElement (IGenericContainer parent) {
		super(parent);
		setInTerminalsCount(3);
		setOutTerminalsCount(2);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public void setSize(Dimension d) {
		super.setSize(defaultSize);
	}

	@Override
	public String getInputToolTipText(int anchor) {
		String tt = null;
		// Anchor 1 gets the true-delay text and anchor 2 the false-delay text, both looked up in
		// Resources; anchor 0 and any other value use Element's default tooltip.
		switch (anchor) {
		case 1:
			tt = Resources.getString("TrueDelayTT");
			break;	
		case 2:
			tt = Resources.getString("FalseDelayTT");
			break;		
		default:
			tt = super.getInputToolTipText(anchor);
			break;			
		}
		return tt;
	}

	@Override
	public String getOutputToolTipText(int anchor) {
		String tt = null;
		// Only output anchor 1 gets the dedicated error tooltip; any other anchor falls through to
		// the superclass.
		switch (anchor) {
		case 1:
			tt = Resources.getString("ErrorTT");
			break;
		default:
			tt = super.getOutputToolTipText(anchor);
			break;			
		}
		return tt;
	}
}
