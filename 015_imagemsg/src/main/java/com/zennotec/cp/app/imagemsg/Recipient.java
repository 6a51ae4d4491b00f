/*
 * Tracks which message timestamps are assigned to one recipient and whether each is read. It keeps
 * a virtual ALL recipient, the one with no all reference, in step with the real ones. A real
 * recipient forwards each new assignment to ALL, and ALL forwards deletes and read marks to its
 * real recipients. When the last real holder drops a message, ALL drops it too and its image file
 * is deleted. Once every real holder has read it, ALL's entry turns read. Deletes and read marks
 * rewrite storage through the application.
 */
package com.zennotec.cp.app.imagemsg;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.imagemsg.impl.IMApplicationImpl;
import com.zennotec.cp.app.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Recipient {
  
  private int index;
  private String[] nameKeys;
  /**
   * Insertion-ordered, so getMessages returns timestamps in the order they were assigned.
   */
  private Map imagesMap;
  private IMApplicationImpl app;
  private List notifications;
  /**
   * Null marks this instance as ALL itself.
   */
  private Recipient all;
  /**
   * Set on ALL by configurationInitted; the real recipients that receive its deletes and read
   * marks.
   */
  private Recipient[] realRecipients;
  
  public Recipient(int index, String nameKeys[], IMApplicationImpl app, Recipient all) {
    this.index = index;
    this.nameKeys = nameKeys;
    this.imagesMap = new LinkedHashMap(); // timestamp -> isRead
    this.app = app;
    this.all = all;
  }
  
  public boolean isAll() {
    return all == null;
  }
  
  public void setRealRecipients(Recipient realRecipients[]) {
    this.realRecipients = realRecipients;
  }
  
  public int getIndex() {
    return index;
  }
  
  public String getName() {
    if(isAll())
      return ((ApplicationService)app).getLocalizer().getLocalizedProperty(nameKeys[0]);
    return ((ApplicationService)app).getLocalizer().getLocalizedConfigProperty(nameKeys[0],
        new String[] { nameKeys[1] }, nameKeys[2]);
  }
  
  public String getNameLocalizationKey() {
    return nameKeys[0];
  }
  
  /**
   * Adds the timestamp unless it is already present and returns whether it was added; an existing
   * flag is never changed. A real recipient forwards to ALL first, so ALL holds every assigned
   * timestamp and keeps its own flag if it had one.
   */
  public boolean setMessage(Long timestamp, boolean isRead) {
    if(!isAll())
      all.setMessage(timestamp, isRead);
    
    if(!imagesMap.containsKey(timestamp)) {
      imagesMap.put(timestamp, isRead ? Boolean.TRUE : Boolean.FALSE);
      return true;
    }
    return false;
  }
  
  /**
   * On ALL, each real recipient deletes first, and the last one to drop the message clears ALL's
   * entry, so ALL's own remove then finds nothing. Example: ALL deletes t held by recipients 1 and
   * 2. Recipient 1 removes it, sees 2 still holding it and keeps the file. Recipient 2 then sees
   * no holder, clears ALL and deletes the file.
   */
  public void deleteMessage(Long timestamp) {
    if(isAll() && realRecipients != null) {
      for(int i = 0; i < realRecipients.length; i++) {
        realRecipients[i].deleteMessage(timestamp);
      }
    }
    
    if(imagesMap.remove(timestamp) != null) {
      boolean deleteFile = true;
      Recipient[] recipients = app.getRecipients();
      // Starts at 1 so that only real recipients are asked, never ALL at index 0.
      for(int i = 1; i < recipients.length; i++) {
        if(recipients[i].hasMessage(timestamp)) {
          deleteFile = false;
          break;
        }
      }
      
      // The remaining holders may all have read it, which turns ALL's entry read.
      checkIsAllRead(timestamp);
      
      if(deleteFile) {
        if(!isAll()) 
          all.imagesMap.remove(timestamp);
        app.deleteMessageFile(timestamp.longValue());
      }
      app.writeStorageMessages();
      removeNotifications();
    }
  }
  
  public void setReadMessage(Long timestamp) {
    if(isAll() && realRecipients != null) {
      for(int i = 0; i < realRecipients.length; i++) {
        realRecipients[i].setReadMessage(timestamp);
      }
    }
    
    Boolean isReadFlag = (Boolean)imagesMap.get(timestamp);
    if(isReadFlag != null && isReadFlag.booleanValue() == false) {
      imagesMap.put(timestamp, Boolean.TRUE);
      
      checkIsAllRead(timestamp);
      app.writeStorageMessages();
    }
  }
  
  /**
   * For a real recipient, sets ALL's flag to read when every real recipient holding the timestamp
   * has read it; this method never sets ALL back to unread.
   */
  private void checkIsAllRead(Long timestamp) {
    if(!isAll()) {
      boolean isRead = true;
      for(int i = 0; i < all.realRecipients.length; i++) {
        if(all.realRecipients[i].hasMessage(timestamp) && !all.realRecipients[i].isReadMessage(timestamp)) {
          isRead = false;
          break;
        }
      }
      if(isRead) {
        if(all.imagesMap.containsKey(timestamp)) {
          all.imagesMap.put(timestamp, Boolean.TRUE);
        }
      }
    }
  }
  
  public boolean isReadMessage(Long timestamp) {
    Boolean isRead = (Boolean)imagesMap.get(timestamp);
    if(isRead == null)
      throw new IllegalArgumentException("Message \"" + timestamp + "\" is not assigned to " + getName());
    return isRead.booleanValue();
  }
  
  public boolean hasMessage(Long timestamp) {
    return imagesMap.containsKey(timestamp);
  }
  
  public Long[] getMessages() {
    Set timestampsList = imagesMap.keySet();
    Long[] timestamps = new Long[timestampsList.size()];
    timestampsList.toArray(timestamps);
    return timestamps;
  }
  
  public Long[] getUnreadMessages() {
    List list = new ArrayList();
    Set messages = imagesMap.entrySet();
    Iterator iterator = messages.iterator();
    while(iterator.hasNext()) {
      Map.Entry message = (Map.Entry)iterator.next();
      boolean isRead = ((Boolean)message.getValue()).booleanValue();
      if(!isRead)
        list.add(message.getKey());
    }
    Long[] timestaps = new Long[list.size()];
    list.toArray(timestaps);
    return timestaps;
  }
  
  public boolean hasUnreadMessages() {
    Set messages = imagesMap.entrySet();
    Iterator iterator = messages.iterator();
    while(iterator.hasNext()) {
      Map.Entry message = (Map.Entry)iterator.next();
      boolean isRead = ((Boolean)message.getValue()).booleanValue();
      if(!isRead)
        return true;
    }
    return false;
  }
  
  public int getMessagesCount() {
    return imagesMap.size();
  }
  
  public void addNotification(int entryId) {
    if(notifications == null)
      notifications = new ArrayList();
    notifications.add(new Integer(entryId));
  }
  
  /**
   * Removes every notification recorded for this recipient under the feedback's category, not only
   * those of the deleted message, then forgets them.
   */
  private void removeNotifications() {
    NotificationCenter notifCenter = app.getNotificationCenter();
    IMFeedbackGUI feedback = app.getApplicationFeedback();
    if(notifications != null && !notifications.isEmpty()) {
      int categoryId = feedback.getNotificationCategoryId().intValue();
      for(int i = 0; i < notifications.size(); i++) {
        int notificationId = ((Integer)notifications.get(i)).intValue();
        notifCenter.removeNotification(categoryId, notificationId);
      }
      notifications.clear();
    }    
  }
}
