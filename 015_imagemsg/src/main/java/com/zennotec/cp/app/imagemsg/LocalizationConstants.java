/*
 * Holds localization keys for the title, headers, a button and a warning dialog. ALL is the name
 * key of the virtual all-recipient, and TITLE is the notification title.
 */
package com.zennotec.cp.app.imagemsg;

public interface LocalizationConstants {
  
  public static final String TITLE = "TITLE";
  
  public static final String ALL = "HEADER.ALL";
  
  public static final String OVERVIEW = "HEADER.OVERVIEW";
  
  public static final String RECIPIENTS = "HEADER.RECIPIENTS";
  
  public static final String COUNT = "HEADER.COUNT";
  
  public static final String MEMOS = "HEADER.MEMOS";
  
  public static final String SELECTED = "HEADER.ASSIGN";
  
  public static final String NEW_MEMO = "BUTTON.NEWMEMO";
  
  public static final String MESSAGE_LIMIT = "DIALOG.MESSAGE.LIMIT";
  
  public static final String MESSAGE_TITLE = "DIALOG.TITLE.WARNING";
  
  public static final String MESSAGE_BUTTON = "DIALOG.BUTTON.OK";

}
