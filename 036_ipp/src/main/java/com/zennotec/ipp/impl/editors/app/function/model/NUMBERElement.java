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
 * Element with one output, a fixed size and an input count set by NUMBERElement.INPUT_COUNT.
 */
public class NUMBERElement extends Element {

	public static final Image ICON = createImage("IP_LB_LE_numb_input.png");
	public final Dimension defaultSize = new Dimension(56, 60); 

	private static final long serialVersionUID = 1L;
	private static String XML_ID = "NUMBERElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(NUMBERElement.class, "Failed to load configuration XML", t);
		}
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}


	public NUMBERElement () {
		this(null);	
	}

	/**
	 * Both constructors end here, so every instance starts with two inputs and one output.
	 */
	public NUMBERElement (IGenericContainer parent) {
		super(parent);
		setInTerminalsCount(2);
		setOutTerminalsCount(1);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public void setSize(Dimension d) {
		// The requested size is ignored; the element is always 56 by 60.
		super.setSize(defaultSize);
	}

	/**
	 * Updates real no. of inputs and also the shape of this element
	 */
	@Override
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("NUMBERElement.INPUT_COUNT")){
			// The value must be a Byte or null. Other types throw ClassCastException.
			this.updateInputsCount((Byte)value); 
		}
	}

	private void updateInputsCount(Byte count) {
		if (count == null) {
			// Null restores the default of two inputs.
			count = (byte) 2;
		}
		setInTerminalsCount(count);
		/* When model is loaded, this.figure will be null as model is setup
		 * before figures are created. In this case, the ElementFigure updates
		 * the in-terminal count by self. In other cases where property
		 * is changed at runtime, then we will update the figure
		 */
		if (LogicEditorApplication.editor != null){
			ElementFigure figure = (ElementFigure) LogicEditorApplication.editor.findFigure(this);
			if (figure != null){
				figure.setInputsCount(count, true);
			}
		}

		/* For those inputs that are connected after the removed input, need
		 * to alter the connections of them
		 */
		Vector<Connection> conns = this.getTargetConnections();
		// Walking from the last index keeps the remaining indices valid if a connection drops out
		// of this list.
		for (int i = conns.size() - 1; i >=0 ; i--){
			Connection conn = conns.elementAt(i);
			/* Detach the starting points and ending points of connections,
			 * as the length of connection may change, which will halt the
			 * repaints for a while */
			conn.detachSource();
			conn.detachTarget();
			// Terminals are lettered from 'A'. A count of 2 keeps 'A' and 'B', and a connection on
			// 'C' is cut. The target element must be non-empty.
			if (conn.getTargetElement().charAt(0) < (byte) 'A' + count) {
				/* Stretch the line to fit new terminal position */
				conn.attachSource();
				conn.attachTarget();
			} else {
				/* If the targetted terminal is removed, then remove the
				 * connection by clearing its source and target */
				conn.setSource(null);
				conn.setTarget(null);
				this.inputs.remove(conn.getTargetElement().charAt(0));
			} 
		} // for		
	}
}
