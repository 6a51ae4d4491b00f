/*
 * Defines a palette element with no input terminals and one output terminal, drawn with its own
 * icon. Its static initializer registers property metadata under the key INElement, read from an
 * XML file and a properties file for the current language, and getPropertyDescriptors reads that
 * registration back. Renaming also copies the name into the node's NAME property, and output
 * anchor 1 has its own error tooltip.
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

public class INElement extends IOElement {

  /**
   * Created once when the class loads and shared by every instance.
   */
  public static final Image ICON = createImage("IP_LB_LE_KNX_input.png");

  /**
   * Width 46, height 40; held per instance, not static.
   */
  public final Dimension defaultSize = new Dimension(46, 40);

  private static final long serialVersionUID = 1;

  private static String XML_ID = "INElement";

  private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

  static {
    // Any Throwable, such as a missing resource or bad XML, is logged rather than rethrown, so a
    // failed load does not stop the class from loading.
    try {
      // Load meta-data
      MetaDataManager.load(XML_ID,
          LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +
              XML_ID + ".xml"), LogicEditorApplication.class
              .getResourceAsStream(PKG_PATH + '/' + XML_ID + '_' +
                  MetaDataManager.getLocalizationLanguage() + ".properties"));
    }
    catch (Throwable t) {
      LogUtil.logError(INElement.class, "Failed to load configuration XML", t);
    }
  }

  public INElement() {
    // Chains with no parent container, so the terminal counts below are set on this path as well.
    this(null);
  }

  public INElement(IGenericContainer parent) {
    super(parent);
    // Zero inputs and one output, passed as bytes to match the setters.
    setInTerminalsCount((byte) 0);
    setOutTerminalsCount((byte) 1);
  }

  @Override
  public Image getIcon() {
    return ICON;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
    // Runs after super.setName returns, so the node's NAME property always gets the same value.
    getNode().setProperty("NAME", name);
  }

  @Override
  public PropertyDescriptorGroup getPropertyDescriptors() {
    // The cast expects the entry registered under this key to be a PropertyDescriptorGroup; any
    // other type raises ClassCastException.
    return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
  }

  @Override
  public String getOutputToolTipText(int anchor) {

    String tt = null;
    // Anchor 1 gets the localized ErrorTT text; every other anchor uses the inherited tooltip.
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
