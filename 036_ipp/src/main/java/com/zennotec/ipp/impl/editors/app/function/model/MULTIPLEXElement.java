package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;

import java.util.Vector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Multiplexer element with the GUI inputs plus a hidden last input named "I", and one output. Its
 * size is fixed.
 */
public class MULTIPLEXElement extends Element {

	public static final Image ICON = createImage("IP_LB_LE_multiplex.png");
	public final Dimension defaultSize = new Dimension(56, 80); 

	private static final long serialVersionUID = 1L;
	private static String XML_ID = "MULTIPLEXElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(MULTIPLEXElement.class, "Failed to load configuration XML", t);
		}
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}


	public MULTIPLEXElement () {
		this(null);	
	}

	/**
	 * Both constructors end here, so every instance starts with two GUI inputs, "I" and one
	 * output.
	 */
	public MULTIPLEXElement (IGenericContainer parent) {
		super(parent);
		setInTerminalsCount(3); // minimum 2 input terminals, plus a "I"
		setOutTerminalsCount(1);
	}

	@Override
	public Image getIcon() {
		return ICON;
	}

	@Override
	public void setSize(Dimension d) {
		// The requested size is ignored; the element is always 56 by 80.
		super.setSize(defaultSize);
	}

	/**
	 * Updates real no. of inputs and also the shape of this element
	 */
	@Override
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("MULTIPLEXElement.INPUT_COUNT")){
			this.updateInputsCount((Byte)value); 
		}		
	}

	private void updateInputsCount(Byte count) {
		if (count == null) {
			count = (byte) 2;
		}

		/* +1 adds the "I" input after the GUI inputs. "I" input is not
		 * displayed in GUI, but it is counted like the other inputs.
		 */
		count = (byte) (count.byteValue() + 1);
		// The property must stay below 127. At 127 the byte sum wraps to -128 and the array index
		// in setInTerminalsCount goes out of range.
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

		/* For those inputs that are disconnected after the removed input, need
		 * to alter the connections of them
		 */
		Vector<Connection> conns = this.getTargetConnections();
		for (int i = conns.size() - 1; i >=0 ; i--){
			Connection conn = conns.elementAt(i);
			/* Detach the starting points and ending points of connections,
			 * as the length of connection should change, which will halt the
			 * repaints for a while */
			conn.detachSource();
			conn.detachTarget();
			/* The target is "I" input, or target index < input count property */ 
			if (conn.getTargetElement().charAt(0) == 'I'
					|| conn.getTargetElement().charAt(0) < (byte) 'A' + count - 1) {
				conn.attachSource();
				conn.attachTarget();
			} else {
				/* Pull back the connection and remove its input
				 * from this element list*/
				conn.getSource().disconnectOutput(conn);
				conn.getTarget().disconnectInput(conn);
				conn.setSource(null);
				conn.setTarget(null);
				
				// And if the conn is attached to a GUI input in-terminal
				if (this.inputs.containsKey(conn.getTargetElement().charAt(0)))
					this.inputs.remove(conn.getTargetElement().charAt(0));
			} 
		} // for		
	}

	/**
	 * Marks the last in-terminal anchor as the "I" input
	 */
	@Override
	public void setInTerminalsCount(int count) {
		super.setInTerminalsCount(count);
		// Relies on the superclass having sized TERMINALS_IN to count, and count must be at least
		// 1. With count 3 the labels end in "I" at index 2.
		TERMINALS_IN[count - 1] = "I";
	}

	/**
	 * Redefine this so that "I" will not be numbered in ToolTips because the
	 * "I" input is not actually visiable
	 */
	@Override
	public String getInputToolTipText(int anchor) {
		String tt = null;
		if (anchor == TERMINALS_IN.length - 1) { // if the last in-terminal anchor "I"
			tt = Resources.getString("InputSelectTT");
		} else {
			/* Shift the anchor by one unless the smallest index is 1 */
			Integer smallIndex = (Integer) this.getProperty("SMALLEST_INDEX");
			int inc = 0;
			// A null SMALLEST_INDEX counts as 1. Any other value shifts the anchor, so with
			// SMALLEST_INDEX 0, anchor 0 shows the tooltip of anchor 1. The property must be an
			// Integer.
			if (smallIndex != null && smallIndex != 1) {
				inc = 1;
			}
			tt = super.getInputToolTipText(anchor + inc);
		}
		return tt;
	}
}
