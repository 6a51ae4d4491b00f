/*
 * Models a demultiplex block with two inputs and an output count driven by its OUTPUT_COUNT
 * property. Setting that property stores it, resets the output terminal count, asks the open
 * editor's figure to redraw its outputs, and then re-checks every outgoing connection, dropping
 * those wired to outputs beyond the new count. Output tool tips shift by one when SMALLEST_INDEX
 * is set to anything other than 1.
 */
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

public class DEMULTIPLEXElement extends Element {
	public static final Image ICON = createImage("IP_LB_LE_demultiplex.png");
	public final Dimension defaultSize = new Dimension(56,60);
	private static final long serialVersionUID = 1;

	private static String XML_ID = "DEMULTIPLEXElement";

	private static final String PKG_PATH 				= "/com/zennotec/ipp/impl/editors/app/function/model";

	static
	{
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +  XML_ID + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(DEMULTIPLEXElement.class, "Failed to load configuration XML",
					t);
		}
	}

	public PropertyDescriptorGroup getPropertyDescriptors()
	{
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}

	public DEMULTIPLEXElement() {
		this(null);
	}

	public DEMULTIPLEXElement(IGenericContainer parent) {
		super(parent);
		setInTerminalsCount((byte)2);
        setOutTerminalsCount((byte)2);
	}

	/**
	 * Returns the icon.
	 */
	public Image getIcon() {
		return ICON;
	}

	public void setSize(Dimension d) {
		super.setSize(defaultSize);
	}

	/**
	 * Calls the parent first so the property is stored before the terminals are recalculated; an
	 * OUTPUT_COUNT value must be a Byte or the cast fails.
	 */
	public void setProperty(String tag, Object o)
	{
		super.setProperty(tag, o);
		if(tag.equals("DEMULTIPLEXElement.OUTPUT_COUNT"))
		{
			final Byte count = (Byte) o;
			updateOutputsCount(count);
		}
	}

	private void updateOutputsCount(final Byte count)
	{
		// A null count falls back to two outputs.
		final byte value = (count == null) ? 2 : count.byteValue();

		// update the element
		setOutTerminalsCount(value);

		// redraw figure
		if(LogicEditorApplication.editor != null)
			{
				ElementFigure figure = (ElementFigure) LogicEditorApplication.editor.findFigure(this);
				if (figure != null)
					figure.setOutputsCount(value, true);
			}

		// update connections to this element
		Vector conns = getSourceConnections();
		// Walks from the end so indexes stay valid if detaching removes entries from the
		// connection vector.
		for (int i = conns.size() - 1; i >= 0 ; --i) {
			Connection conn = (Connection) conns.elementAt(i);
			conn.detachSource();
			conn.detachTarget();
			// Compares the first character of the source terminal name with the digit for the new
			// count; with value 3, a connection on "3" is reattached, while one on "4" is
			// disconnected from both ends and its source and target are cleared.
			if (conn.getSourceElement().charAt(0) <= '0' + value) {
				conn.attachSource();
				conn.attachTarget();
			} else {
				conn.getSource().disconnectOutput(conn);
				conn.getTarget().disconnectInput(conn);
				conn.setSource(null);
				conn.setTarget(null);
			}
		}
	}

	public String getInputToolTipText(int i) {
		String tt = null;
		switch(i)
		{
			case 1:
				tt = Resources.getString("OutputSelectTT"); 
				break;

			default:
				tt = super.getInputToolTipText(i);
		}
		return tt;
	}

	public String getOutputToolTipText(int i) {
		// With SMALLEST_INDEX 0, output 0 shows the tool tip for index 1; a missing value or 1
		// leaves the index unchanged.
		Integer smallestIndex = (Integer) getProperty("SMALLEST_INDEX");
		
		int inc = 0;
		if ((smallestIndex != null) && (smallestIndex.intValue() != 1))
			inc = 1;
		return super.getOutputToolTipText(i + inc);
	}

}
