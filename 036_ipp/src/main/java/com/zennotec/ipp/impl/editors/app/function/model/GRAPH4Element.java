/*
 * Element with nine inputs and two outputs, whose tooltips name input x, four x and y pairs,
 * output y and an error output instead of the numbered defaults. Its property descriptor group is
 * loaded at class initialization under "GRAPH4Element". Only the no-argument constructor sets the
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

public class GRAPH4Element extends Element {

	/**
	 * Creates new GRAPH4Element in the given parent.
	 */
	public GRAPH4Element(IGenericContainer parent) {
		super(parent);
	}

	public static final Image ICON = createImage("IP_LB_LE_graph_4p.png");
	/**
	 * For nine inputs getSize computes (9 + 1) * 20 + 1 = 201.
	 */
	public final Dimension defaultSize = new Dimension(56, 200);
	private static final long serialVersionUID = 1L;
	private static String XML_ID = "GRAPH4Element";
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

	static {
		// Any Throwable from loading the XML or the localized properties is logged, and the class
		// still initializes.
		try {
			MetaDataManager.load(XML_ID,
					LogicEditorApplication.class
							.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage() + ".properties"));
		} catch (Throwable t) {
			LogUtil.logError(GRAPH4Element.class, "Failed to load configuration XML", t);
		}
	}

	public GRAPH4Element() {
		this(null);
		// Input names run A to I; the parent constructor alone leaves both arrays empty.
		setInTerminalsCount(9);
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

	@Override
	public String getInputToolTipText(int ind) {
		// Index 0 is x, and indices 1 to 8 are the pairs x1, y1 through x4, y4 in order, so index
		// 6 is y3. Other indices use the numbered base text.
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
		case 5:
			tt = "x3";
			break;
		case 6:
			tt = "y3";
			break;
		case 7:
			tt = "x4";
			break;
		case 8:
			tt = "y4";
			break;
		default:
			tt = super.getInputToolTipText(ind);
		}
		return tt;
	}

	@Override
	public String getOutputToolTipText(int ind) {
		// Output 0 is y and output 1 is the localized ErrorTT text; any other index falls back to
		// the base text.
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
