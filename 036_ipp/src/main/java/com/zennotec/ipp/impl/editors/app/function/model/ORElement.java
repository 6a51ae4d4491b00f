package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;

import java.util.Vector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Definition of the OR Element Class.
 *  
 */
public class ORElement extends Element {
	/** The icon for this element. */
	public static final Image ICON = createImage("IP_LB_LE_OR.png");
    /** The default size of this object. */
    public final Dimension defaultSize = new Dimension(56, 60);
	private static final long serialVersionUID = 1L;
	/** The XML identifier for this element. */
	private static String XML_ID = "ORElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Loads this element's descriptor XML and the properties file for the current
			// localization language from the model package, stored under XML_ID. A failure is only
			// logged, so the class still initialises.
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(ORElement.class, "Failed to load configuration XML", t);
		}
	}
	
	/**
	 * Constructor using no arguments.
	 */
	public ORElement() {
		this(null);
	}

	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public ORElement(IGenericContainer container) {
        super(container);
        // Both constructors pass through here, so every ORElement starts with two inputs, two
        // outputs and output 1 in inversedOutputs.
        setInTerminalsCount(2);
		setOutTerminalsCount(2);
		inversedOutputs.addElement(new Integer(1));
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
	 * Not allowed to change the size.
	 * 
	 * @param d The new Dimension
	 */
	public void setSize(Dimension d) {
		// The argument is ignored; the size is always reset to 56 x 60.
		super.setSize(defaultSize);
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
	 * Sets the value of the given property.
	 * If the INPUT_COUNT property is being set, update the number of inputs this element has.
	 *  
	 * @param key The key of the property.
	 * @param value The value of the property
	 * 
	 * @see com.zennotec.ipp.impl.editors.app.function.model.Element#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("ORElement.INPUT_COUNT")) {
			// The value must be a Byte or null. super.setProperty has already stored it before
			// this cast runs.
			updateInputsCount((Byte)value);
		}
	}
	
	/**
	 * Updates the number of enabled inputs.
	 * 
	 * @param count The new number of inputs
	 */
	private void updateInputsCount(Byte count) {
		if (count == null) {
			// A missing count falls back to two inputs, the constructor default.
			count = new Byte((byte)2);
		}
		setInTerminalsCount(count.byteValue());
		if (LogicEditorApplication.editor != null) {
			ElementFigure f = 
				(ElementFigure)LogicEditorApplication.editor.findFigure(this);
			if (f != null)
				f.setInputsCount(count.byteValue(), true);
		}	
		Vector<Connection> conns = getTargetConnections();
		// Walking backwards keeps the unvisited indices valid if detaching removes entries from
		// this list.
		for (int i=conns.size()-1; i >= 0; i--) {
			Connection conn = conns.elementAt(i);
			conn.detachSource();
			conn.detachTarget();
			// Inputs are lettered from 'A'. With count 3, targets 'A' to 'C' are below 'D' and are
			// reattached. Any connection to 'D' or later is cut and its letter removed from
			// inputs.
			if (conn.getTargetElement().charAt(0) < ('A' + count.byteValue())) {
				conn.attachSource();
				conn.attachTarget();
			} else {
				conn.setSource(null);
				conn.setTarget(null);
				inputs.remove(Character.valueOf(conn.getTargetElement().charAt(0)));
			}
		}
	}
}
