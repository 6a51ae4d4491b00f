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
 * Definition of the Out of Range Element Class.
 *  
 */
public class OUTRANGEElement extends Element {
	/** The icon image for this element. */
	public static final Image ICON = createImage("IP_LB_LE_out_of_range.png");
    /** The default size of this object. */
    public final Dimension defaultSize = new Dimension(56, 80);
	private static final long serialVersionUID = 1L;
	/** The XML identifier for this element. */
	private static String XML_ID = "OUTRANGEElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Loads OUTRANGEElement.xml and OUTRANGEElement_<language>.properties from the model
			// package. A failure is logged and the class still initialises.
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(OUTRANGEElement.class, "Failed to load configuration XML", t);
		}
	}
	
	/**
	 * Constructor using no arguments.
	 */
	public OUTRANGEElement() {
		// Three inputs, three outputs and the inverted output 1 are set only here. An element
		// created through the container constructor gets none of them.
		this(null);
        setInTerminalsCount(3);
		setOutTerminalsCount(3);
		inversedOutputs.addElement(new Integer(1));
	}

	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public OUTRANGEElement(IGenericContainer container) {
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
	 * Gets the tool tip text for inputs.
	 * 
	 * @param termNo The terminal number (anchor number) to get the tooltip text for.
	 * @return The text for the input anchor
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getInputToolTipText(int)
	 */
	public String getInputToolTipText(int termNo) {
		String tt = null;
		// Input 0 has no text of its own. Inputs 1 and 2 carry the range minimum and maximum
		// texts.
		switch (termNo) {
			case 1 : tt = Resources.getString("RangeMinTT");
					 break;
			case 2 : tt = Resources.getString("RangeMaxTT");
					 break;
			default : tt = super.getInputToolTipText(termNo);
					 break;
		}
		return tt;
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
			// Output 2 gets the error text. Outputs 0 and 1 use the inherited text.
			case 2 : tt = Resources.getString("ErrorTT");
					 break;
			default : tt = super.getOutputToolTipText(termNo);
					 break;
		}
		return tt;
	}
}
