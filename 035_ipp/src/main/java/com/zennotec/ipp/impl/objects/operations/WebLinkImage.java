package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.impl.objects.Messages;

/**
 * The Web Link Image operation is used to open a chosen web link by clicking on button with some icon (image) visual
 * representation.
 */
public class WebLinkImage extends WebLink {
  /**
   * Constructor calling the super constructor of the Basic Operation with an internal default parent, id and instance
   * value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public WebLinkImage() throws IPPObjectOperationException {
    super();
  }

  /**
   * Constructor calling the super constructor of the Basic Operation with given parent, id and instance value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public WebLinkImage(IGenericContainer aParent, int aId, boolean aGenericTemplate) throws IPPObjectOperationException {
    super(aParent, aId, aGenericTemplate);
  }

  @Override
  protected void init() {
    super.init();

    // Set after super.init so that the stored type 2 makes the WebLink loaders recreate a
    // WebLinkImage.
    getNode().setProperty("WEBLINK_TYPE", (byte) 2);
  }

  @Override
  public String getDisplayableOperationName() {
    return Messages.getString("WebLinkImage");
  }

  @Override
  public int getHeight() {
    // The frame size must be stored as a Byte. The height is one more than it, e.g. a stored 3
    // gives 4.
    int result = ((Byte) getProperty("CP-WEBLINK.FRAME_SIZE")).byteValue();
    result++;
    return result;
  }

  @Override
  public String getName() {
    return Messages.getString("WebLinkImage");
  }

}
