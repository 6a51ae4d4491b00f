/*
 * Defines an element drawn with a maximum-value icon whose number of inputs follows its
 * MAXElement.INPUT_COUNT property, starting at two inputs and one output. Setting that key through
 * setProperty calls updateInputsCount, which resizes the input terminals, updates the editor's
 * figure when one exists, and rewires incoming connections so that those on inputs beyond the new
 * count are cut. Property metadata is registered under MAXElement when the class loads.
 */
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

public class MAXElement extends Element {
	
	public MAXElement(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_max_val.png");
	
	public final Dimension defaultSize = new Dimension(56, 60);
	
	private static final long serialVersionUID = 1;

	private static String XML_ID = "MAXElement";
	
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";
	
	static {
		try {
			// Load meta-data
			MetaDataManager.load(
				XML_ID,
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + ".xml"),
				LogicEditorApplication.class.getResourceAsStream(
					PKG_PATH + '/' + XML_ID + '_' + 
					MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(MAXElement.class, "Failed to load configuration XML", t);
		}
	}

	public MAXElement() {
		this(null);
		// Two inputs to start, matching the fallback in updateInputsCount.
		setInTerminalsCount((byte)2);
		setOutTerminalsCount((byte)1);
	}
	
	public Image getIcon() {
		return ICON;
	}
	
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
	
	/**
	 * super.setProperty runs first; only the input-count key triggers resizing.
	 */
	public void setProperty(String key, Object value) {
		super.setProperty(key, value);
		if (key.equals("MAXElement.INPUT_COUNT")) { //$NON-NLS-1$
			// The cast requires a Byte or null; any other value type raises ClassCastException.
			updateInputsCount((Byte) value);
		}
	}
	
	private void updateInputsCount(Byte count) {
		// A null count falls back to two inputs, the same as the constructor.
		if (count == null)
			count = (byte)2;
		setInTerminalsCount(count);
		// The figure is updated only while an editor is open and holds a figure for this element.
		if (LogicEditorApplication.editor != null) {
			ElementFigure figure = (ElementFigure) LogicEditorApplication.editor.findFigure(this);
			if (figure != null)
				figure.setInputsCount(count, true);
		}
		Vector<Connection> conns = getTargetConnections();
		// Walks from the end, so an entry removed from the list at index i does not shift the ones
		// still to visit.
		for (int i = conns.size() - 1; i >= 0; i--) {
			Connection conn = conns.elementAt(i);
			conn.detachSource();
			conn.detachTarget();
			// Input names start at A; with a count of 3, 'A'+3 is 'D', so connections on A through
			// C are detached and re-attached, and those on D or later are cut.
			if (conn.getTargetElement().charAt(0) < 'A' + count) {
				conn.attachSource();
				conn.attachTarget();
			} else {
				// Clears both ends, then drops that input letter from the inherited inputs.
				conn.setSource(null);
				conn.setTarget(null);
				inputs.remove(Character.valueOf(conn.getTargetElement().charAt(0)));
			}
		}
	}

}
