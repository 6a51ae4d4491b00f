/*
 * Defines a sink element with one input and no outputs, drawn with an IP output icon, that checks
 * three byte-list properties. isValid runs checkByteSequence on DELIMITER_BYTES, PREAMBLE and
 * POSTAMBLE, joins the localized message of each failing check with line separators, and returns
 * them as one error status. Renaming updates the node's NAME property and fires an OutLabelContent
 * change. Terminal counts are set only in the no-argument constructor.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.objects.Util;

import java.util.StringTokenizer;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class IPOUTElement extends IOElement {
  public static final Image ICON = createImage("IP_LB_LE_IP_output.png");

  private static final long serialVersionUID = 1;

  public final Dimension defaultSize = new Dimension(46, 40);

  private static String XML_ID = "IPOUTElement";

  private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

  static {
    try {
      // Load meta-data
      MetaDataManager.load(XML_ID,
          LogicEditorApplication.class.getResourceAsStream(PKG_PATH + '/' +
              XML_ID + ".xml"), LogicEditorApplication.class
              .getResourceAsStream(PKG_PATH + '/' + XML_ID + '_' +
                  MetaDataManager.getLocalizationLanguage() + ".properties"));
    }
    catch (Throwable t) {
      LogUtil.logError(IPOUTElement.class, "Failed to load configuration XML", t);
    }
  }

  public IPOUTElement(IGenericContainer parent) {
    // Makes only the super call; terminal counts are set in the no-argument constructor.
    super(parent);
  }

  public IPOUTElement() {
    this(null);
    // One input and no outputs, applied after the chained constructor.
    setInTerminalsCount((byte) 1);
    setOutTerminalsCount((byte) 0);
  }

  @Override
  public Image getIcon() {
    return ICON;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
    getNode().setProperty("NAME", name);
    // The old value is passed as null, so listeners get only the new name.
    firePropertyChange("OutLabelContent", null, name);
  }

  @Override
  public PropertyDescriptorGroup getPropertyDescriptors() {
    return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
  }

  @Override
  public Status isValid() {
    // Stays OK unless at least one of the three checks fails.
    Status status = Status.OK_STATUS;
    String msg = null;

    // Each check runs whatever the earlier ones returned, so every bad property is reported at
    // once.
    if (!checkByteSequence("DELIMITER_BYTES")) {
      msg = Resources.getString("DelimiterBytesError");
    }

    // Starts the message on the first failure and otherwise appends after a line separator;
    // failing both PREAMBLE and POSTAMBLE gives their two messages on separate lines.
    if (!checkByteSequence("PREAMBLE")) {
      if (msg == null) {
        msg = Resources.getString("PreambleError");
      }
      else {
        msg +=
            Constants.LINE_SEPARATOR + Resources.getString("PreambleError");
      }

    }

    if (!checkByteSequence("POSTAMBLE")) {
      if (msg == null) {
        msg = Resources.getString("PostambleError");
      }
      else {
        msg +=
            Constants.LINE_SEPARATOR + Resources.getString("PostambleError");
      }
    }

    if (msg != null) {
      // Wraps the joined message and this element in an ERROR status.
      status = Util.makeStatus(IStatus.ERROR, msg, this);
    }

    return status;
  }

  /**
   * Returns true when the property is absent or when every comma-separated token decodes to a
   * value from 0 to 255.
   */
  private boolean checkByteSequence(String key) {
    boolean valid = true;

    String prop = (String) getProperty(key);
    // A null property counts as valid; an empty string yields no tokens and is valid as well.
    if (prop != null) {
      // StringTokenizer skips empty fields, so "1,,2" is checked as 1 and 2.
      StringTokenizer tokenizer = new StringTokenizer(prop, ",");
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        Short val;
        try {
          // Short.decode accepts decimal, 0x or # hex, and leading-zero octal: "0x1F" gives 31 and
          // passes, "256" fails the range test, and "70000" overflows a short and throws. A blank
          // token, as in "1, ,2", trims to empty and also throws.
          val = Short.decode(token.trim());
          if (val < 0 || val > 255) {
            // Stops at the first token that fails.
            valid = false;
            break;
          }
        }
        catch (NumberFormatException e) {
          valid = false;
          break;
        }

      }
    }

    return valid;
  }
}
