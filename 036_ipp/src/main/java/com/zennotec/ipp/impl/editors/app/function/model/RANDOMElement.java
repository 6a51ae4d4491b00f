package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.objects.Util;

import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Definition of the Random Number Generator Element Class.
 *  
 */
public class RANDOMElement extends Element {
	/** The icon for this element. */
	public static final Image ICON = createImage("IP_LB_LE_random_val.png");
    /** The default size of this object. */
    public final Dimension defaultSize = new Dimension(56, 40);
	private static final long serialVersionUID = 1L;
	/** The XML identifier for this function. */
	private static String XML_ID = "RANDOMElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(RANDOMElement.class, "Failed to load configuration XML", t);
		}
	}
    
	/**
	 * Constructor using no arguments.
	 */
	public RANDOMElement() {
		// The single input set here is recomputed whenever CYCLE_TIME is set through setProperty.
		this(null);
        setInTerminalsCount(1);
		setOutTerminalsCount(1);
	}
	
	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public RANDOMElement(IGenericContainer container) {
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
		switch (termNo) {
			case 0 : tt = Resources.getString("TriggerTT");
					 break;
			default : tt = super.getInputToolTipText(termNo);
					 break;
		}
		return tt;
	}
	
	/**
	 * Sets the value of the given property.
	 * If the CYCLE_TIME property is being set, update the number of inputs this element has.
	 *  
	 * @param key The key of the property.
	 * @param value The value of the property
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("RANDOMElement.CYCLE_TIME")) {
			// Any Number subtype is accepted. A value of another type throws after super has
			// already stored it.
			updateInputsCount((Number)value);
		}
	}
	
	/**
	 * Updates the number of enabled inputs, depending upon what the cycle time is set to.
	 * 
	 * @param cycleTime The current cycle time
	 * 
	 */
	private void updateInputsCount(Number cycleTime) {
		int count = 0;
		// A zero or unset cycle time leaves one trigger input, and any other value removes all
		// inputs. The full value is compared, so a cycle time of 256 does not count as zero.
		if (cycleTime == null || cycleTime.doubleValue() == 0) {
			count = 1; // Manual triggering only!
		}
		setInTerminalsCount(count);
		if (LogicEditorApplication.editor != null) {
			ElementFigure f = 
				(ElementFigure)LogicEditorApplication.editor.findFigure(this);
			if (f != null)
				f.setInputsCount(count, true);
		}	
		Vector<Connection> conns = getTargetConnections();
		// Walking backwards keeps the unvisited indices valid if detaching removes entries from
		// this list.
		for (int i=conns.size()-1; i >= 0; i--) {
			Connection conn = conns.elementAt(i);
			conn.detachSource();
			conn.detachTarget();
			// Inputs are lettered from 'A'. With count 0, every connection is cut and its letter
			// removed. With count 1, only the connection to 'A' is reattached.
			if (conn.getTargetElement().charAt(0) < ('A' + count)) {
				conn.attachSource();
				conn.attachTarget();
			} else {
				conn.setSource(null);
				conn.setTarget(null);
				inputs.remove(Character.valueOf(conn.getTargetElement().charAt(0)));
			}
		}
	}
	
	/**
     * Checks a date of the format dd/mm/yyyy
     * 
     * @param date The string to test and extract int values from.
     * @return The extracted int values.
     */
    private int[] checkDateFormat(String date) {
    	// All three fields at -1 marks a string of the wrong shape. Callers treat any -1 field as
    	// a format error.
    	int[] result = new int[]{-1, -1, -1};
    	// Must be of length 10 with / characters in char positions 3 & 6
    	if (date.length() != 10 || date.charAt(2) != '/' || date.charAt(5) != '/') 
    		return result; // error! date has unparseable format
    	// All other fields are integers.
    	try {
	    	// Only the shape is checked, not the ranges: 45/13/2020 yields {45, 13, 2020}.
	    	result[0] = Integer.parseInt(date.substring(0, 2));
	    	result[1] = Integer.parseInt(date.substring(3, 5));
	    	result[2] = Integer.parseInt(date.substring(6));
    	} catch (NumberFormatException nfe) {
    		// Fields parsed before the failure keep their values, so callers must test all three.
    		return result; // error! date has unparseable format
    	}
    	return result;
    }
    
	/**
	 * Validates the status of this element based on its current properties.
	 * 
	 * @return The status of this element. This will never be null
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#isValid()
	 */
	public Status isValid() {
		Status status = Status.OK_STATUS;
		int[] minDateArray = null;
		int[] maxDateArray = null;
		Byte type = (Byte)getProperty("INT_DATA_TYPE");
		if (type != null && type.byteValue() == 4) { // Special case: date type
			// RANGE_MIN and RANGE_MAX must be set when the type is a date, because toString() is
			// called on them directly.
			String dateMin = getProperty("RANGE_MIN").toString();
			minDateArray = checkDateFormat(dateMin);
			// The maximum is parsed only if the minimum parsed. A bad minimum therefore leaves
			// maxDateArray null and raises the format error.
			if (minDateArray[0] != -1 && minDateArray[1] != -1 && minDateArray[2] != -1) {
				String dateMax = getProperty("RANGE_MAX").toString();
				maxDateArray = checkDateFormat(dateMax);
			}
			if (maxDateArray == null || 
				maxDateArray[0] == -1 || maxDateArray[1] == -1 || maxDateArray[2] == -1) {
				status = Util.makeStatus(IStatus.ERROR, 
					getClass().getSimpleName() + " " + Resources.getString("IncorrectDateFormatError"), this);
			}
			// Identity comparison works because status is replaced only when an error is found.
			if (status == Status.OK_STATUS) {
				// now try comparison..year then month then day
				boolean okDate = true; 
				// Equal dates pass here, whereas the numeric branch below rejects equal bounds.
				if (maxDateArray[2] < minDateArray[2]) {
					okDate = false;
				} else if (maxDateArray[2] == minDateArray[2]) {
					if (maxDateArray[1] < minDateArray[1]) {
						okDate = false;
					} else if (maxDateArray[1] == minDateArray[1]) {
						if (maxDateArray[0] < minDateArray[0]) {
							okDate = false;
						}
					}
				}
				if (!okDate) {
					Object name = getProperty("NAME");
					if (name == null)
						name = getClass().getSimpleName();
					status = Util.makeStatus(IStatus.ERROR, 
						name + " " + Resources.getString("RangeError"), this);
				}
			}
		} else {
			Comparable min, max;
			min = (Comparable)getProperty("RANGE_MIN");
			max = (Comparable)getProperty("RANGE_MAX");
			// RANGE_MIN must be strictly below RANGE_MAX. If either is unset, the check is
			// skipped.
			if (min != null && max != null && min.compareTo(max) >= 0) {
				Object name = getProperty("NAME");
				if (name == null)
					name = getClass().getSimpleName();
				status = Util.makeStatus(IStatus.ERROR, 
					name + " " + Resources.getString("RangeError"), this);
			}
		}
		return status;
	}	
}
