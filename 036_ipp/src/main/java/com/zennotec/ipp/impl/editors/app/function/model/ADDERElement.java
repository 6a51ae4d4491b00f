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
 * ADDERElement is the model class for the element pasted in the editor for
 * adding values.
 */
public class ADDERElement extends Element {
	/**
	 * The icon used for the element.
	 */
	public static final Image ICON = createImage("IP_LB_LE_adder.png"); //$NON-NLS-1$

	/**
	 * The default size value of the element.
	 */
	public final Dimension defaultSize = new Dimension(56, 60);

	private static final long serialVersionUID = 1L;

	/**
	 * The unique String identifier of the element's configuration.
	 */
	private static String XML_ID = "ADDERElement"; //$NON-NLS-1$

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
			LogUtil.logError(ADDERElement.class,
					"Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new ADDERElement.
	 */
	public ADDERElement() {
		this(null);

		setInTerminalsCount((byte) 2);

		setOutTerminalsCount((byte) 1);
	}

	/**
	 * Creates a new ADDERElement with the given container.
	 * 
	 * @param container
	 */
	public ADDERElement(IGenericContainer container) {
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

	/**
	 * Changes the input count of the element and refresh the figure to reflect
	 * the changes.
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("ADDERElement.INPUT_COUNT")) { //$NON-NLS-1$
			updateInputsCount((Byte) value);
		}
	}

	/**
	 * Updates the number of inputs of the element and also the corresponding
	 * figure. Also the external connections are updated.
	 * 
	 * @param count
	 */
	private void updateInputsCount(Byte count) {
		if (count == null)
			count = 2;
		setInTerminalsCount(count);

		if (LogicEditorApplication.editor != null) {
			ElementFigure figure = (ElementFigure) LogicEditorApplication.editor
					.findFigure(this);
			if (figure != null) {
				figure.setInputsCount(count, true);
			}
		}

		Vector<Connection> conns = getTargetConnections();
		for (int i = conns.size() - 1; i >= 0; i--) {
			Connection conn = conns.elementAt(i);
			conn.detachSource();
			conn.detachTarget();

			if (conn.getTargetElement().charAt(0) < 'A' + count) {
				// restore it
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
