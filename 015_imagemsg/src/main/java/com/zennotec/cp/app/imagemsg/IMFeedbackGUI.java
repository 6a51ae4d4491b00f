/*
 * Supplies the category id that notifications are posted and removed under.
 */
package com.zennotec.cp.app.imagemsg;

public interface IMFeedbackGUI {
  
  public Integer getNotificationCategoryId();

}
