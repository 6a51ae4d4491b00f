/*
 * Element with five inputs and two outputs, whose tooltips name input x, two x and y pairs, output
 * y and an error output instead of the numbered defaults. Its property descriptor group is loaded
 * at class initialization under "GRAPH2Element". Only the no-argument constructor sets the
 * terminal counts.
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

public class GRAPH2Element extends Element {

	/**
	 * Creates new GRAPH2Element in the given parent.
	 */
	public GRAPH2Element(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_graph_2p.png");
	/**
	 * For five inputs getSize computes (5 + 1) * 20 + 1 = 121.
	 */
	public final Dimension defaultSize = new Dimension(56, 120);
	private static final long serialVersionUID = 1L;
	private static String XML_ID = "GRAPH2Element";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		// A failure to read either resource, or any other Throwable, is only logged, so class
		// initialization goes on.
		try {
			MetaDataManager.load(XML_ID,
					LogicEditorApplication.class
							.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(GRAPH2Element.class, "Failed to load configuration XML", t);
		}
	}

	public GRAPH2Element() {
		this(null);
		// The parent constructor leaves the terminal arrays empty, so these counts exist only on
		// elements made here.
		setInTerminalsCount(5);
		setOutTerminalsCount(2);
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
	 * Input 0 is labeled x, and inputs 1 to 4 are x1, y1, x2, y2. Any other index falls back to
	 * the numbered base text.
	 */
	@Override
	public String getInputToolTipText(int ind) {
		String tt = null;
		switch (ind) {
		case 0:
			tt = "x";
			break;
		case 1:
			tt = "x1";
			break;
		case 2:
			tt = "y1";
			break;
		case 3:
			tt = "x2";
			break;
		case 4:
			tt = "y2";
			break;
		default:
			tt = super.getInputToolTipText(ind);
		}
		return tt;
	}

	/**
	 * Output 0 is labeled y, and output 1 gets the localized ErrorTT text. Higher indices use the
	 * base text.
	 */
	@Override
	public String getOutputToolTipText(int ind) {
		String tt = null;
		switch (ind) {
		case 0:
			tt = "y";
			break;
		case 1:
			tt = Resources.getString("ErrorTT");
			break;
		default:
			tt = super.getOutputToolTipText(ind);
		}
		return tt;
	}
}
