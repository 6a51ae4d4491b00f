/*
 * Defines a source element with no inputs and two outputs, drawn with an IP input icon. The static
 * initializer registers property metadata under IPINElement from XML and a language-specific
 * properties file, and getPropertyDescriptors returns that group. Output anchor 1 shows the error
 * tooltip; the other anchors fall back to the inherited text.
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

public class IPINElement extends IOElement {
  public static final Image ICON = createImage("IP_LB_LE_IP_input.png");

  /**
   * 46 by 60, taller than INElement's 46 by 40.
   */
  public final Dimension defaultSize = new Dimension(46, 60);

  private static final long serialVersionUID = 1;

  private static String XML_ID = "IPINElement";

  private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

  static {
    // Errors are logged and swallowed, so the class loads even without its metadata.
    try {
      // Load meta-data
      MetaDataManager.load(XML_ID,
          LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +
              XML_ID + ".xml"), LogicEditorApplication.class
              .getResourceAsStream(PKG_PATH + '/' + XML_ID + '_' +
                  MetaDataManager.getLocalizationLanguage() + ".properties"));
    }
    catch (Throwable t) {
      LogUtil.logError(IPINElement.class, "Failed to load configuration XML", t);
    }
  }

  public IPINElement() {
    // No parent; the counts are still applied because the chained constructor sets them.
    this(null);
  }

  public IPINElement(IGenericContainer parent) {
    super(parent);
    // Zero inputs and two outputs, set on both construction paths.
    setInTerminalsCount((byte) 0);
    setOutTerminalsCount((byte) 2);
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
  public String getOutputToolTipText(int anchor) {

    String tt = null;
    // Anchor 1 maps to the localized ErrorTT string; all others defer to the superclass.
    switch (anchor) {
      case 1:
        tt = Resources.getString("ErrorTT");
        break;
      default:
        tt = super.getOutputToolTipText(anchor);
        break;
    }

    return tt;
  }
}
