package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.objects.Util;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * CONSTElement is the model class for the Constant element pasted in the
 * editor.
 */
public class CONSTElement extends Element {
	/**
	 * The icon used for the element.
	 */
	public static final Image ICON = createImage("IP_LB_LE_constant_val.png"); //$NON-NLS-1$

	/**
	 * The default size value of the element.
	 */
	public final Dimension defaultSize = new Dimension(46, 40);

	private static final long serialVersionUID = 1L;

	/**
	 * The unique String identifier of the element's configuration.
	 */
	private static String XML_ID = "CONSTElement"; //$NON-NLS-1$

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
			LogUtil.logError(CONSTElement.class,
					"Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new CONSTElement.
	 */
	public CONSTElement() {
		this(null);
	}

	/**
	 * Creates a new CONSTElement with the given container.
	 * 
	 * @param container
	 */
	public CONSTElement(IGenericContainer container) {
		super(container);

		setInTerminalsCount((byte) 0);

		setOutTerminalsCount((byte) 1);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	/**
	 * Sets the name of the element and also sets the label used by the figure 
	 * to the given name.
	 */
	public void setName(String name) {
		super.setName(name);
		
		// Need to store the NAME property on the node as well
		getNode().setProperty("NAME", name);
		
		firePropertyChange("ConstLabelContent", null, name); //$NON-NLS-1$
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}

	/**
	 * Returns the string that is displayed in the tool tip. Regarding the data
	 * type of the constant is Boolean accepted values are Yes/No instead of
	 * true/false.
	 * 
	 * @return the tool tip as String
	 */
	@Override
	public String getToolTipText() {
		String tt = ""; //$NON-NLS-1$

		Object value = getProperty("OUT_VALUE"); //$NON-NLS-1$
		if (value == null) {
			value = ((PropertyDescriptor) MetaDataManager
					.get("CONSTElement.OUT_VALUE")).getDefaultValue(this); //$NON-NLS-1$
		}

		if (value instanceof Boolean) {
			if (((Boolean) value).booleanValue()) {
				tt = Resources.getString("Constant.Yes"); //$NON-NLS-1$
			} else {
				tt = Resources.getString("Constant.No"); //$NON-NLS-1$
			}
		} else if (value != null) {
			tt = value.toString();
		}
		return tt;
	}

	/**
	 * For a date type of constant, it will asserted if the date follow the
	 * dd/mm/yyyy format.
	 **/
	@Override
	public Status isValid() {
		Status status = Status.OK_STATUS;

		Byte type = (Byte) getProperty("OUT_DATA_TYPE"); //$NON-NLS-1$
		// 4 is the date data type
		if (type != null && type.byteValue() == 4) {
			boolean correct = true;
			String date = String.valueOf(getProperty("OUT_VALUE")); //$NON-NLS-1$

			if (date.length() != 10 || date.charAt(2) != '/'
					|| date.charAt(5) != '/') {
				// it's incorrect
				correct = false;
			}

			if (correct) {
				try {
					Integer.parseInt(date.substring(0, 2));
					Integer.parseInt(date.substring(3, 5));
					Integer.parseInt(date.substring(6));
				} catch (NumberFormatException e) {
					// the input is incorrect
					correct = false;
				}
			}

			if (!correct) {
				status = Util.makeStatus(IStatus.ERROR, getClass()
						.getSimpleName()
						+ ' '
						+ Resources.getString("IncorrectDateFormatError"), //$NON-NLS-1$
						this);
			}
		}

		return status;
	}

}
