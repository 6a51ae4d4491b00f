/*
 * Element with one input and one output whose input tooltip is always the localized EnableTT text,
 * while output tooltips keep the numbered default. Its property descriptor group is loaded once at
 * class initialization under "HOURSElement".
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class HOURSElement extends Element {

	/**
	 * Creates new HOURSElement in the given parent.
	 */
	public HOURSElement(IGenericContainer parent) {
		// Leaves the terminal arrays empty; the no-argument constructor sets one input and one
		// output after calling this.
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_hours_counter.png");
	/**
	 * With one terminal per side, getSize computes (1 + 1) * 20 + 1 = 41.
	 */
	public final Dimension defaultSize = new Dimension(56, 40);
	private static final long serialVersionUID = 1L;
	private static String XML_ID = "HOURSElement";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		try {
			// A missing XML or properties resource, or any other Throwable, is only logged.
			MetaDataManager.load(XML_ID,
					LogicEditorApplication.class
							.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(HOURSElement.class, "Failed to load configuration XML", t);
		}
	}

	public HOURSElement() {
		// These counts exist only on elements made through this constructor.
		this(null);
		setInTerminalsCount(1);
		setOutTerminalsCount(1);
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
	 * The index is ignored: input 0 and any other index get the same EnableTT text.
	 */
	@Override
	public String getInputToolTipText(int ind) {
		String tt = null;
		tt = Resources.getString("EnableTT");
		return tt;
	}
}
