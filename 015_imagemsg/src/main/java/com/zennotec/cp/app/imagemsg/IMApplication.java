/*
 * Defines the application contract for the image memo code: pen and background colors, the current
 * pen color and width, recipients, per-timestamp image files, assigning a message to recipients,
 * and the feedback object.
 */
package com.zennotec.cp.app.imagemsg;

public interface IMApplication {
  
  /**
   * Identifier passed with each posted notification and used as the name of the state node in
   * getState.
   */
  public static final String CP_GFXMSG = "CP-GFXMSG";
  
  public PenColor[] getPenColors();
  
  public PenColor getBackgroundColor();
  
  public PenColor getCurrentColor();
  
  public void setCurrentColor(PenColor color);
  
  public int getPenWidth();
  
  public Recipient[] getRecipients();
  
  public Recipient getRecipient(String name);
  
  public String getMessageFile(long timestamp);
  
  public void deleteMessageFile(long timestamp);
  
  public void assignMessage(Long timestamp, Recipient[] recipients);
  
  public boolean canDraw();
  
  public IMFeedbackGUI getApplicationFeedback();
  
  public void setApplicationFeedback(IMFeedbackGUI feedback);

}
