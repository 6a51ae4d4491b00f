package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Definition of the Root (Square Root) Element Class.
 *  
 */
public class ROOTElement extends Element {
	/** The icon for this element. */
	public static final Image ICON = createImage("IP_LB_LE_root.png");
    /** The default size of this object. */
    public final Dimension defaultSize = new Dimension(56, 60);
	private static final long serialVersionUID = 1L;
	/** The XML identifier for this element. */
	private static String XML_ID = "ROOTElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Loads ROOTElement.xml and ROOTElement_<language>.properties from the model package.
			// A failure is logged and the class still initialises.
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(ROOTElement.class, "Failed to load configuration XML", t);
		}
	}
	
	/**
	 * Constructor using no arguments.
	 */
	public ROOTElement() {
		// One input and two outputs are set only in the no-argument constructor. The container
		// constructor keeps Element's counts.
		this(null);
        setInTerminalsCount(1);
		setOutTerminalsCount(2);
	}

	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public ROOTElement(IGenericContainer container) {
        super(container);
    }

	/**
	 * Gets the icon for this element.
	 * 
	 * @return The icon image.
	 */
	public Image getIcon() {
		return ICON;
	}
	
	/**
	 * Gets the property descriptor definitions for this element.
	 * 
	 * @return Array of default property descriptors.
	 */
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
	
	/**
	 * Gets the tool tip text for outputs.
	 * 
	 * @param termNo The terminal number (anchor number) to get the tooltip text for.
	 * @return The text for the output anchor
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getOutputToolTipText(int)
	 */
	public String getOutputToolTipText(int termNo) {
		String tt = null;
		switch (termNo) {
			// Output 1 shows the invalid-operation text. Output 0 and any other number fall back
			// to Element.
			case 1 : tt = Resources.getString("InvalidOpTT");
					 break;
			default : tt = super.getOutputToolTipText(termNo);
					 break;
		}
		return tt;
	}
}
