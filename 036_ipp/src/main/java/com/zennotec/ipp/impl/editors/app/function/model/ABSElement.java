package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * ABSElement is the model class for the element pasted in the editor for
 * computing absolute values.
 */
public class ABSElement extends Element {
	/**
	 * The icon used for the element.
	 */
	public static final Image ICON = createImage("IP_LB_LE_absolute_val.png"); //$NON-NLS-1$

	/**
	 * The default size value of the element.
	 */
	public final Dimension defaultSize = new Dimension(56, 40);

	private static final long serialVersionUID = 1L;

	/**
	 * The unique String identifier of the element's configuration.
	 */
	private static String XML_ID = "ABSElement"; //$NON-NLS-1$

	/**
	 * The directory of the XML configuration that contains all the details of
	 * the element.
	 */
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model"; //$NON-NLS-1$

	static {
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class
					.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"), //$NON-NLS-1$
					LogicEditorApplication.class
					.getResourceAsStream(PKG_PATH + '/' + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage()
							+ ".properties")); //$NON-NLS-1$
		} catch (Throwable t) {
			LogUtil.logError(ABSElement.class,
					"Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new ABSElement.
	 */
	public ABSElement() {
		this(null);

		setInTerminalsCount((byte) 1);

		setOutTerminalsCount((byte) 1);
	}

	/**
	 * Creates a new ABSElement with the given container.
	 * 
	 * @param container
	 */
	public ABSElement(IGenericContainer container) {
		super(container);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
}
