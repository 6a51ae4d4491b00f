package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Definition of the OUT Element Class.
 *  
 */
public class OUTElement extends IOElement {
	/** The icon for this element. */
	public static final Image ICON = createImage("IP_LB_LE_KNX_output.png");
	private static final long serialVersionUID = 1L;
	/** The default size of this object. */
    public final Dimension defaultSize = new Dimension(46, 40);
	/** The Key for this element. */
	private static String XML_ID = "OUTElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Errors while loading the descriptor XML or the localized properties are only logged,
			// so the class still initialises.
			MetaDataManager.load(XML_ID,
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' + XML_ID +
						'_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(OUTElement.class, "Failed to load configuration XML", t);
		}
	}
	
	/**
     * Constructor using the container of which this object is a part.
     * 
     * @param container
     *            The container of which this object is a part.
     */
    public OUTElement(IGenericContainer container) {
        super(container);
    }
    
	/**
	 * Constructor using no arguments.
	 */
	public OUTElement() {
		// Only the no-argument constructor sets one input and no outputs. The container
		// constructor leaves the counts to IOElement.
		this(null);
        setInTerminalsCount(1);
		setOutTerminalsCount(0);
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
	 * Sets the name of this element and also stores it as the
	 * INPUT_COUNT property of the underlying node.
	 * 
	 * @param name The new name.
	 */
	public void setName(String name) {
		super.setName(name);
		// The name string itself is written to the node's INPUT_COUNT property after the element's
		// own name is set. Readers of that property get a String, and getNode() must not be null
		// here.
		getNode().setProperty("INPUT_COUNT", name);	
	}
	
	/**
	 * Gets the property descriptor definitions for this element.
	 * 
	 * @return Array of default property descriptors.
	 */
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
}
