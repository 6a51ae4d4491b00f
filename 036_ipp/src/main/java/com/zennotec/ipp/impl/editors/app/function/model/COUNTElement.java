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
 * COUNTElement is the model class for the element pasted in the editor for
 * counting.
 */
public class COUNTElement extends Element {
	/**
	 * The icon used for the element.
	 */
	public static final Image ICON = createImage("IP_LB_LE_counter.png"); //$NON-NLS-1$

	/**
	 * The default size value of the element.
	 */
	public final Dimension defaultSize = new Dimension(56, 100);

	private static final long serialVersionUID = 1L;

	/**
	 * The unique String identifier of the element's configuration.
	 */
	private static String XML_ID = "COUNTElement"; //$NON-NLS-1$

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
			LogUtil.logError(COUNTElement.class,
					"Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new COUNTElement.
	 */
	public COUNTElement() {
		this(null);

		setInTerminalsCount((byte) 4);

		setOutTerminalsCount((byte) 1);
	}

	/**
	 * Creates a new COUNTElement with the given container.
	 * 
	 * @param container
	 */
	public COUNTElement(IGenericContainer container) {
		super(container);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	/**
	 * Returns the descriptors of the element's properties. To get the
	 * element's property, use {@link Element#getProperty(String)} method.
	 * 
	 * @return a group of property descriptors
	 */
	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}

	@Override
	public String getInputToolTipText(int anchor) {
		String tt = null;
		switch (anchor) {
		case 0:
			tt = Resources.getString("InputAddTT"); //$NON-NLS-1$
			break;
		case 1:
			tt = Resources.getString("InputSubtractTT"); //$NON-NLS-1$
			break;
		case 2:
			tt = Resources.getString("ResetTT"); //$NON-NLS-1$
			break;
		case 3:
			tt = Resources.getString("EnableTT"); //$NON-NLS-1$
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
		switch (anchor) {
		case 0:
			tt = Resources.getString("CountTT"); //$NON-NLS-1$
			break;
		default:
			tt = super.getOutputToolTipText(anchor);
			break;
		}
		return tt;
	}
}
