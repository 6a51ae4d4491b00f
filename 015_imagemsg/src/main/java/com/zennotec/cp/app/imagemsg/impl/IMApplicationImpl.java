/*
 * Runs the image memo application on ApplicationService. After configuration it builds the pen
 * colors and a recipient array whose slot 0 is the virtual ALL recipient, then loads assignments
 * from a binary storage file. Each message is a PNG in the storage folder, named by its timestamp.
 * The storage file lists, per recipient, the assigned timestamps and their read flags. Assignments
 * and Recipient changes rewrite the whole storage file and post or remove notifications.
 * configurationInitted must run before any recipient method, because it builds the recipients
 * array.
 */
package com.zennotec.cp.app.imagemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.imagemsg.IMApplication;
import com.zennotec.cp.app.imagemsg.IMFeedbackGUI;
import com.zennotec.cp.app.imagemsg.LocalizationConstants;
import com.zennotec.cp.app.imagemsg.PenColor;
import com.zennotec.cp.app.imagemsg.Recipient;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.sys.config.StateNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class IMApplicationImpl extends ApplicationService implements IMApplication {
  
  public static final String STORAGE_FILE = "imsgs.dat";
  public static final String STORAGE_PROPERTY = "bje.cp.memo.storage";
  /**
   * Resolved once at class load: the system property if set, otherwise a folder under the database
   * root.
   */
  public static final String STORAGE_FOLDER = System.getProperty(
      STORAGE_PROPERTY,
      ApplicationService.getDBRootFile()+"/bjememo/");
  
  private Activator activator;
  private String storagePath;
  
  private PenColor penColors[];
  private PenColor backgroundColor;
  private PenColor currentColor;
  private int penWidth;
  
  /**
   * Null until configurationInitted builds it.
   */
  private Recipient[] recipients;
  
  private IMFeedbackGUI feedback;
  
  public IMApplicationImpl(String alias, int appId, Activator activator) {
    super(alias, appId, activator);
    this.activator = activator;
    
    // mkdirs also makes missing parent folders. If the folder is still missing, storagePath stays
    // null.
    File dir = new File(STORAGE_FOLDER);
    if (!dir.exists())
      dir.mkdirs();
    if (dir.exists())
      storagePath = dir.getAbsolutePath();
  }
  
  public void handleRequest(int dpIndex, Object data) {
  }
  
  public synchronized void configurationInitted() {
    super.configurationInitted();
    
    // Each configured value may be a color name, a digit from 1 to 4, or three comma-separated
    // integers; see getColorFromString.
    penColors = new PenColor[4]; 
    penColors[0] = getColorFromString(getString("PEN_COLOR1", "white"));
    penColors[0].setIndex(0);
    penColors[1] = getColorFromString(getString("PEN_COLOR2", "blue"));
    penColors[1].setIndex(1);
    penColors[2] = getColorFromString(getString("PEN_COLOR3", "yellow"));
    penColors[2].setIndex(2);
    penColors[3] = getColorFromString(getString("PEN_COLOR4", "magenta"));
    penColors[3].setIndex(3);
    // No default is given, so without BACKGROUND_COLOR this stays null.
    backgroundColor = getColorFromString(getString("BACKGROUND_COLOR", null));
    penWidth = getByte("PEN_WIDTH", 1, 20, (byte)2);
    
    // Example: a count of 3 gives a recipients array of length 4, with ALL at 0 and real
    // recipients at 1 to 3, the same objects as realRecipients[0..2].
    int recipientsCount = getByte("$RECIPIENT_COUNT", 1, 100, (byte)1);    
    recipients = new Recipient[recipientsCount + 1]; // --- +1 for "ALL" virtual recipient
    Recipient[] realRecipients = new Recipient[recipientsCount];
    
    recipients[0] = new Recipient(0, new String[] { LocalizationConstants.ALL }, this, null); // "ALL" recipient
    for(int i = 0; i < recipientsCount; i++) {
      // Name key, the number i+1 as text, and default text, in the order Recipient.getName reads
      // them.
      String[] nameKeys = new String[] { "$RECIPIENT" + i + "_NAME", String.valueOf(i + 1), "<Recipient" + i + ">" };
      Recipient recipient = new Recipient(i + 1, nameKeys, this, recipients[0]);
      recipients[i + 1] = recipient; 
      realRecipients[i] = recipient; 
    }
    recipients[0].setRealRecipients(realRecipients);
    
    // Must come after recipient setup, because loading indexes into recipients.
    readStorageMessages();
  }
  
  /**
   * Treats every folder entry except the storage file as stale. Each stored timestamp whose PNG
   * exists is struck from that list and reassigned, and whatever is left is deleted at the end.
   */
  public void readStorageMessages() {
    List oldFiles = new ArrayList();
    File fs = new File(storagePath);
    String[] names = fs.list();
    if (names != null) {
      for(int i = 0; i < names.length; i++)
        oldFiles.add(names[i]);
    }
    oldFiles.remove(STORAGE_FILE);
    
    File file = new File(storagePath, STORAGE_FILE);
    if (file.exists()) { 
      try {                                           
        DataInputStream data = new DataInputStream(new FileInputStream(file));
        try {
        // Layout written by writeStorageMessages: the recipient count, then for each recipient a
        // message count and that many pairs of long timestamp and boolean read flag. A larger
        // stored count is clamped, and a smaller one leaves the trailing recipients empty.
        int recipientsCount = data.readInt();
        if (recipientsCount > recipients.length) 
          recipientsCount = recipients.length;
        if (recipientsCount > 0) {
          // Slot 0 (ALL) is read first, so its stored flag is already in place when real
          // recipients forward to it, and setMessage keeps that flag.
          for (int i = 0; i < recipientsCount; i++) {
            int msgCount = data.readInt();
            for(int j = 0; j < msgCount; j++) {
              long timestamp = data.readLong();
              boolean isRead = data.readBoolean();
              String fileName = getFilename(timestamp);
              // Entries whose image is gone are dropped here, and the next write leaves them out.
              if (new File(storagePath, fileName).exists()) { // --- if file exists
                oldFiles.remove(fileName);
                recipients[i].setMessage(new Long(timestamp), isRead);
              }
            }
          }
        }                      
        } finally {
          data.close();
        }
      } catch (Exception ex) {    
        Logger.error("Exception while reading storage.", ex);
        postWarningMessage("ImageMemo.READ_STORAGE_ERROR");
        // The cleanup below is skipped, so the images of entries not yet matched stay.
        return;
      }
    }
    
    try {
      for(int i = 0; i < oldFiles.size(); i++) {
        try {
          File toDelete = new File(storagePath, (String)oldFiles.get(i));
          if (!toDelete.isDirectory())
            toDelete.delete();
        } catch (Exception ex) {
            Logger.error("Exception while cleaning storage.", ex);
        }
      }
    } catch (Exception ex) {
        Logger.error("Exception while cleaning storage.", ex);
    }
  }
  
  /**
   * Rewrites the whole file from the current state, ALL included; a failure is logged and reported
   * as a warning.
   */
  public void writeStorageMessages() {
    try {
      File file = new File(storagePath, STORAGE_FILE);
      DataOutputStream s = new DataOutputStream(new FileOutputStream(file));
      try {
      s.writeInt(recipients.length);
      for(int i = 0; i < recipients.length; i++) {
        Long[] messages = recipients[i].getMessages();
        s.writeInt(messages.length);
        for(int j = 0; j < messages.length; j++) {
          s.writeLong(messages[j].longValue());
          s.writeBoolean(recipients[i].isReadMessage(messages[j]));
        }
      }
      } finally {
        s.close();
      }
    } catch (Exception ex) {
      Logger.error("Exception while writing storage.", ex);
      postWarningMessage("ImageMemo.WRITE_STORAGE_ERROR");
    }
  }
  
  /**
   * Posts one notification per non-ALL recipient passed in and records the returned entry id for
   * later removal. Nothing is posted if the feedback, the notification center or the category id
   * is missing.
   */
  public void postNewMessage(long timestamp, Recipient[] recipients) {
    IMFeedbackGUI feedback = getApplicationFeedback();
    NotificationCenter notifCenter = activator.getNotificationCenter();
    if(feedback != null && notifCenter != null) {
      Integer catId = feedback.getNotificationCategoryId();
      if(catId != null) {
        for(int i = 0; i < recipients.length; i++) {
          if(!recipients[i].isAll()) {
            int entryId = notifCenter.postLocalizedConfigDescription(catId, LocalizationConstants.TITLE, recipients[i].getNameLocalizationKey(), CP_GFXMSG, timestamp);
            recipients[i].addNotification(entryId);
          }
        }
      }
    }
  }
  
  /**
   * Example: timestamp 1000 gives "1000.png".
   */
  public String getFilename(long timestamp) {
    return timestamp + ".png";
  }
  
  /**
   * Creates an empty file if absent and returns its path for the caller to fill; on failure it
   * logs, warns and returns null.
   */
  public String getMessageFile(long timestamp) {
    try {
      File file = new File(storagePath, getFilename(timestamp));
      if(!file.exists())
        file.createNewFile();
      return file.getPath();
    } catch (Exception ex) {
      Logger.error("Exception while writing message image to storage.", ex);
      postWarningMessage("ImageMemo.WRITE_STORAGE_ERROR");
    }
    return null;
  }
  
  public void deleteMessageFile(long timestamp) {
    try {
      File toDelete = new File(storagePath, getFilename(timestamp));
      if(!toDelete.isDirectory() && toDelete.exists())
        toDelete.delete();
    } catch (Exception ex) {
      Logger.error("Exception while writing storage.", ex);
      postWarningMessage("ImageMemo.WRITE_STORAGE_ERROR");
    }
  }
  
  /**
   * Assigns the message as unread. Storage is written, notifications are posted and sendRequest(0,
   * TRUE) is called only if at least one recipient newly got the timestamp. Notifications then go
   * to every non-ALL recipient in the array, including those that already held it.
   */
  public void assignMessage(Long timestamp, Recipient[] recipients) {
    boolean assign = false;
    for(int i = 0; i < recipients.length; i++) {
      if(recipients[i].setMessage(timestamp, false))
        assign = true;
    }

    if(assign) {
      writeStorageMessages();
      postNewMessage(timestamp.longValue(), recipients);
      sendRequest(0, Boolean.TRUE);
    }
  }
  
  /**
   * Deletes the file for timestamp 0, that is "0.png".
   */
  public void deleteNewMessageFile() {
    deleteMessageFile(0);
  }
  
  /**
   * Null or blank input yields null. Names and digits 1 to 4 map to the matching DEFAULT_COLORS
   * entry. Any other text is split on commas, and its first three tokens are parsed as integers
   * for the PenColor constructor, so a malformed value throws.
   */
  private PenColor getColorFromString(String s) {
    if (s == null || s.trim().length() == 0)
      return null;
    if ("white".equals(s) || "1".equals(s))
      return PenColor.DEFAULT_COLORS[0];
    if ("blue".equals(s) || "2".equals(s))
      return PenColor.DEFAULT_COLORS[1];
    if ("yellow".equals(s) || "3".equals(s))
      return PenColor.DEFAULT_COLORS[2];
    if ("magenta".equals(s) || "4".equals(s))
      return PenColor.DEFAULT_COLORS[3];
    StringTokenizer st = new StringTokenizer(s, ",");
    int c1 = Integer.parseInt(st.nextToken().trim());
    int c2 = Integer.parseInt(st.nextToken().trim());
    int c3 = Integer.parseInt(st.nextToken().trim());
    return new PenColor(c1, c2, c3);
  }
  
  public StateNode getState() {
    StateNode imNode = new StateNode();
    imNode.setName(CP_GFXMSG);
    
    StateNode dp = new StateNode();
    imNode.addChild(dp);
    dp.setName("DATA_POINTS");
    
    for (int i = 0; i < 1; i++) {
      byte[] dpValue = getDataPointRawValue(i);
      dp.setProperty("@DS_VALUE" + i, dpValue);
    }
    
    return imNode;
  }
  
  /**
   * Deletes every non-directory entry in the storage folder, the storage file included; a failure
   * on one file is logged and the rest continue.
   */
  public void deleteApp() {
    try {
      File fs = new File(storagePath);
      String[] names = fs.list();
      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          try {
            File toDelete = new File(fs, names[i]);
            if (!toDelete.isDirectory())
              toDelete.delete();
          } catch (Exception ex) {
              Logger.error("Exception while deleting a file in image memo database.", ex);
          }
        }
      }
    } catch (Exception ex) {
        Logger.error("Exception while clearing image memo database.", ex);
    }
  }
  
  public Recipient[] getRecipients() {
    return recipients;
  }
  
  /**
   * Compares localized names, ALL included, and returns the first match or null.
   */
  public Recipient getRecipient(String name) {
    for(int i = 0; i < recipients.length; i++) {
      if(recipients[i].getName().equals(name))
        return recipients[i];
    }
    return null;
  }
  
  /**
   * Example with the default limit of 500: 500 entries count as 499 images and drawing is allowed,
   * while 501 entries give 500 and it is not. An unlistable folder gives false.
   */
  public boolean canDraw() {
    File fs = new File(storagePath);
    String[] names = fs.list();
    int imagesLimit = Integer.getInteger("bje.cp.imgmsg.imagesLimit", 500).intValue();
    // the storage file itself does not count as an image
    return names != null && (names.length-1) < imagesLimit;
  }
  
  public PenColor[] getPenColors() {
    return penColors;
  }
  
  public PenColor getBackgroundColor() {
    return backgroundColor;
  }
  
  /**
   * Falls back lazily to the first pen color.
   */
  public PenColor getCurrentColor() {
    if(currentColor == null)
      currentColor = penColors[0];
    return currentColor;
  }
  
  public void setCurrentColor(PenColor currentColor) {
    this.currentColor = currentColor;
  }
  
  public int getPenWidth() {
    return penWidth;
  }
  
  public IMFeedbackGUI getApplicationFeedback() {
    return feedback;
  }
  
  public void setApplicationFeedback(IMFeedbackGUI feedback) {
    this.feedback = feedback;
  }
 
  public NotificationCenter getNotificationCenter() {
    return activator.getNotificationCenter();
  }

  public void postWarningMessage(String error) {
    if (error != null)
      activator.postWarningMessage(error);
  }
}
