package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.objects.Util;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Definition of the Oscillator Element class.
 *  
 */
public class OSCElement extends Element {
	/** The icon for this element. */
	public static final Image ICON = createImage("IP_LB_LE_oscillator.png");
    /** The default size of this object. */
    public final Dimension defaultSize = new Dimension(56, 80);
	private static final long serialVersionUID = 1L;
	/** The XML identifier for this element. */
	private static String XML_ID = "OSCElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Same load as the other elements: OSCElement.xml plus
			// OSCElement_<language>.properties. Errors are logged and swallowed.
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(OSCElement.class, "Failed to load configuration XML", t);
		}
	}
	
	/**
	 * Constructor using no arguments.
	 */
	public OSCElement() {
		// Only the no-argument constructor sets three inputs and two outputs. Elements built with
		// a container keep whatever counts Element gives them.
		this(null);
        setInTerminalsCount(3);
		setOutTerminalsCount(2);
	}

	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public OSCElement(IGenericContainer container) {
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
	 * @return The property descriptors for this object.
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
		// Inputs 0 to 2 are pulse width, cycle time and enable. Any other number uses the
		// inherited text.
		switch (termNo) {
			case 0 : tt = Resources.getString("PulseWidthTT");
					 break;
			case 1 : tt = Resources.getString("CycleTimeTT");
					 break;
			case 2 : tt = Resources.getString("EnableTT");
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
			// Only output 1 has its own text. Output 0 and the rest fall back to Element.
			case 1 : tt = Resources.getString("ErrorTT");
					 break;
			default : tt = super.getOutputToolTipText(termNo);
					 break;
		}
		return tt;
	}
	
	/**
	 * Validates the status of this element based on its current properties.
	 * 
	 * @return The status of this element. This will never be null
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#isValid()
	 */
	public Status isValid() {
		// This stays OK_STATUS unless the range check fails, so the result is never null.
		Status status = Status.OK_STATUS;
		Comparable min, max;
		min = (Comparable)getProperty("LOW_VALUE");
		max = (Comparable)getProperty("HIGH_VALUE");
		// LOW_VALUE must be strictly below HIGH_VALUE, so 5 and 5 fail. If either is unset, the
		// check is skipped.
		if (min != null && max != null && min.compareTo(max) >= 0) {
			Object name = getProperty("NAME");
			if (name == null)
				name = getClass().getSimpleName();
			status = Util.makeStatus(IStatus.ERROR, 
				name + " " + Resources.getString("RangeError"), this);
		}
		return status;
	}
}
