package com.zennotec.cp.app.imagemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.gui.additional.KImageCompose;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.app.shell.MessageType;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.gfx.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * This is the controller of the Graphic Message application. It is both the
 * wrapper and one of the views of the application.
 */
public class IMControl extends ApplicationWrapper implements IMActions
{
  /**
   * The file to keep the main messages index into.
   */
  public static final String INDEX_FILE = "imsgs.dat";

  /**
   * Memo storage root property name.
   */
  public static final String MEMO_STORAGE = "bje.cp.memo.storage";
  /**
   * Memo storage root folder name.
   */
  public static final String MEMO_FOLDER = System.getProperty(MEMO_STORAGE,
      System.getProperty("mbs.storage.root") + "/bjememo/");
  
  /**
   * The activator. It is used for accessing activities such as warnings.
   */
  private Activator activator;
  
  /**
   * The list of received and transmitted messages.
   */
  private ImageMsg[] messages;

  /**
   * The index of the selected addressant.
   */
  int selectedAddressant;

  /**
   * The index of the selected message.
   */
  int selectedMessage;

  /**
   * The fullscreen view.
   */
  private IMFullScreenView sv;

  /**
   * The list of addressant names. The first name on the array shall be "All",
   * for all message by any sender.
   */
  private String[] addressantNames;

  /**
   * Marker indicating whether the overview screen is active.
   */
  private boolean overview = false;

  /**
   * Marker indicating whether the configuration of the application has been
   * initialized.
   */
  private boolean initted = false;

  /**
   * The message that was created on compose or change operation on the
   * overview screen.
   */
  ImageMsg newMsg;

  /**
   * The ID of the timestamp of the message that was edited for change.
   */
  long oldMsgId = -1L;

  /**
   * Pen colors and background color.
   */
  private Color c1, c2, c3, cbkg;

  /**
   * Pen line width.
   */
  private byte pen;
  
  /**
   * User's access level, received when configuration was initted.
   */
  private byte userl;
  
  /**
   * The base storage path of the application configuration.
   */
  private String storagePath;

  public IMControl(String applicationTypeId, int instanceId, Activator act)
  {
    super(applicationTypeId, instanceId, act);
    activator = act;
    File folderFile = new File(MEMO_FOLDER);
    // mkdir creates only the last folder level. If the folder still does not exist, storagePath
    // stays null and every File(storagePath, name) below resolves against the working directory.
    if (!folderFile.exists()) folderFile.mkdir();
    if (folderFile.exists()) storagePath = folderFile.getAbsolutePath();
  }

  /**
   * Implement data points value requests.
   * {@inheritDoc}
   */
  public void handleRequest(int dpIndex, Object value)
  {
    super.handleRequest(dpIndex, value);
  }

  /**
   * Implement the dispose() method.
   * {@inheritDoc}
   */
  public void dispose()
  {
  	if (activator != null)
  	{
  	}
    super.dispose();
  }

  /**
   * Implement initializing application config properties.
   *
   * {@inheritDoc}
   */
  public synchronized void configurationInitted()
  {
    super.configurationInitted();

    // Get and set the Pen color.
    c1 = getColorFromString(
        getString("PEN_COLOR1", "red"));
    c2 = getColorFromString(
        getString("PEN_COLOR2", "green"));
    c3 = getColorFromString(
        getString("PEN_COLOR3", "blue"));
    cbkg = getColorFromString(
        getString("BACKGROUND_COLOR", "black"));
    // Make sure that KImageCompose static class is set up with the colors.
    KImageCompose.setColors(c1, c2, c3);
    KImageCompose.setBackgroundColor(cbkg);
    
    // Get and set the Pen line width.
    pen = getByte("PEN_WIDTH", (byte) 1, (byte) 20, (byte) 3);
    // Get and set the user's access level.
    userl = getAccessLevel();
    // Make sure that KImageCompose static class is set up with the pen width.
    KImageCompose.setPenWidth(pen);

    // addressantNames gets ac + 1 slots. Slot 0 is "All" and config recipient i goes to slot i +
    // 1. With ac = 3 the array is {"All", R0, R1, R2} and the addressant ids are 1 to 3.
    int ac = getByte("$RECIPIENT_COUNT", (byte) 1, (byte) 100, (byte) 1);
    addressantNames = new String[ac + 1];
    addressantNames[0] = "All";
    String[] defParams = new String[1];
    for (int i = 0; i < ac; i++)
    {
      defParams[0] = String.valueOf(i);
      addressantNames[i + 1] =
          getLocalizedConfigProperty("$RECIPIENT" + i + "_NAME", defParams,
              "<Recipient" + i + ">");
    }
    // Read the locally stored messages.
    readStorageMessages();
    initted = true;
    checkNewMessages();
  }

  /**
   * Parse a string representation of a color object.
   * @param colorString the string representation, if it equals to literal names
   * or integer values from 1 to 4,it is matched with known colors. Otherwise
   * it is expected to represent the color as triplet of integers.
   * @return the color represented by the string.
   */
  private Color getColorFromString(String colorString)
  {
    // Names and "1" to "4" map to the four predefined colors. Anything else is read as "r,g,b".
    if ("red".equals(colorString) || "1".equals(colorString))
    {
      return Color.red;
    }
    else if ("green".equals(colorString) || "2".equals(colorString))
    {
      return Color.green;
    }
    else if ("blue".equals(colorString) || "3".equals(colorString))
    {
      return Color.blue;
    }
    else if ("black".equals(colorString) || "4".equals(colorString))
    {
      return Color.black;
    }
    else
    {
      // Fewer than three parts throw NoSuchElementException and non-numeric parts throw
      // NumberFormatException. Neither is caught, so configurationInitted stops here.
      StringTokenizer st = new StringTokenizer(colorString, ",");
      int c1 = Integer.parseInt(st.nextToken().trim());
      int c2 = Integer.parseInt(st.nextToken().trim());
      int c3 = Integer.parseInt(st.nextToken().trim());
      return new Color(c1, c2, c3);
    }
  }

  /**
   * Read stored messages from storage.
   */
  public void readStorageMessages()
  {
    // The index layout is shared with writeStorageMessages: an int message count, then per message
    // an int recipient count, that many (int id, boolean read) pairs, and a long timestamp.
    File f = new File(storagePath, INDEX_FILE);
    Vector v = new Vector();
    boolean readFailed = false;
    if (f.exists())
    {
      DataInputStream s = null;
      try
      {
        s = new DataInputStream(new FileInputStream(f));
        int msgCount = s.readInt();
        if (msgCount > 0)
        {
          for (int i = 0; i < msgCount; i++)
          {
            ImageMsg im = new ImageMsg(this);
            int aCount = s.readInt();
            im.addressants = new int[aCount];
            im.isRead = new boolean[aCount];
            for (int j = 0; j < aCount; j++)
            {
              im.addressants[j] = s.readInt();
              im.isRead[j] = s.readBoolean();
            }
            im.timestamp = s.readLong();
            // Now check if the file exists.
            File image = new File(storagePath, getFilename(im.timestamp));
            // Entries whose image file is missing are dropped from memory. The index keeps them
            // until the next write.
            if (image.exists())
            {
              v.addElement(im);
            }
          }
        }
        s.close();
      }
      catch (Exception ex)
      {
        // Messages parsed before the error are kept. The cleanup below is skipped, so the image
        // files of entries that were not reached stay.
        readFailed = true;
        Logger.error("Exception while reading storage.", ex);
        warning("ImageMemo.READ_STORAGE_ERROR");
        try
        {
          if (s != null) s.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    messages = new ImageMsg[v.size()];
    v.copyInto(messages);
    if (readFailed) return;

    // Every plain file in the folder that is neither the index nor named by a loaded message is
    // deleted, including the draft "0.png".
    try
    {
      File fs = new File(storagePath);
      String[] names = fs.list();
      if (names != null)
      {
        // First clean the vector, recycle it.
        v.removeAllElements();
        for (int i = 0; i < names.length; i++)
          v.addElement(names[i]);
        // We now have also the .dat file.
        // First remove the files that are presented in the index from the list.
        for (int i = 0; i < messages.length; i++)
          v.removeElement(getFilename(messages[i].timestamp));
        // remove the index file from the list.
        v.removeElement(INDEX_FILE);
        // This way we have only the junk files to remove.
        for (int i = 0; i < v.size(); i++)
        {
          try
          {
            File toDelete = new File(fs, (String) v.elementAt(i));
            if (!toDelete.isDirectory())
            {
              toDelete.delete();
            }
          }
          catch (Exception ex)
          {
            Logger.error("Exception while cleaning storage.", ex);
          }
        }
      }
    }
    catch (Exception ex)
    {
      Logger.error("Exception while cleaning storage.", ex);
    }
  }

  /**
   * Performs an update of messages read states.
   */
  public void writeStorageMessages()
  {
    DataOutputStream s = null;
    try
    {
      File f = new File(storagePath, INDEX_FILE);
      s = new DataOutputStream(new FileOutputStream(f));
      // This must write exactly the layout readStorageMessages expects, and isRead must be as long
      // as addressants. The whole index is rewritten each time.
      s.writeInt(messages.length);
      for (int i = 0; i < messages.length; i++)
      {
        ImageMsg im = messages[i];
        s.writeInt(im.addressants.length);
        for (int j = 0; j < im.addressants.length; j++)
        {
          s.writeInt(im.addressants[j]);
          s.writeBoolean(im.isRead[j]);
        }
        s.writeLong(im.timestamp);
      }
      s.close();
    }
    catch (Exception ex)
    {
      Logger.error("Exception while writing storage.", ex);
      warning("ImageMemo.WRITE_STORAGE_ERROR");
      try
      {
        if (s != null) s.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Create and return a filename according to the timestamp provided as
   * argument.
   * @param timestamp the timestamp to derive the filename from.
   * @return the filename.
   */
  public String getFilename(long timestamp)
  {
    // For example, 12345 gives "12345.png". Timestamp 0 names the draft of the message being
    // composed.
    return timestamp + ".png";
  }

  /**
   * Search for messages yet unread and raise a DP value with "TRUE" value.
   */
  public void checkNewMessages()
  {
    if (!initted) return;

    int unread = 0;
    // Counting is per recipient id from 1, so a message unread by two recipients counts twice.
    for (int i = 1; i < addressantNames.length; i++)
    {
      unread += getUnreadMsgCount(i);
    }
    if (unread > 0)
    {
      // Data point 0 is only ever set to TRUE here, never back.
      sendRequest(0, Boolean.TRUE);
    }
    // The status bar entry is sent even when the count is zero.
    KStatusBar bar = activator.getStatusBar();
    if (bar != null)
    {
      MessageType ms = new MessageType(6);
      ms.setCounter(unread);
      bar.addUserMessage(ms);
    }
  }

  /**
   * @see com.zennotec.cp.app.appmodel.ApplicationWrapper#init()
   */
  public void init()
  {
    super.init();
  }

  /**
   * Set the application view to be controlled.
   * @param fsView the view to be controlled.
   */
  public void setFullScreenView(IMFullScreenView fsView)
  {
    discardNewMessage();
    sv = fsView;
  }

  /**
   * The list of addressant names. The first name on the array shall be "All",
   * for all message by any sender.
   * @return the addressant name array.
   */
  public String[] getAddresantNames()
  {
    return addressantNames;
  }

  /**
   * Return the number of unread messages of specific addressant.
   *
   * @param addressantId the ID of the addressant. '0' is used to denote "All".
   * @return the number of unread messages.
   */
  public int getUnreadMsgCount(int addressantId)
  {
    int result = 0;
    for (int i = 0; i < messages.length; i++)
    {
      ImageMsg msg = messages[i];
      // For a specific id, only its first entry in addressants is checked.
      if (addressantId != 0)
      {
        for (int j = 0; j < msg.addressants.length; j++)
        {
          if (msg.addressants[j] == addressantId)
          {
            if (!msg.isRead[j]) result++;
            break;
          }
        }
      }
      else
      {
        // For "All", only ImageMsg.isRead(0) decides.
        if (!msg.isRead(0)) result++;
      }
    }
    return result;
  }

  /**
   * Return the total number of messages of specific addressant.
   *
   * @param addressantId the ID of the addressant. '0' is used to denote "All".
   * @return the total number of messages.
   */
  public int getTotalMsgCount(int addressantId)
  {
    int result = 0;
    for (int i = 0; i < messages.length; i++)
    {
      for (int j = 0; j < messages[i].addressants.length; j++)
      {
        // With id 0, every message with at least one recipient counts. Messages with no recipients
        // are never counted.
        if ((messages[i].addressants[j] == addressantId) || (addressantId == 0))
        {
          result++;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Return the messages of specific addressant.
   *
   * @param addressantId the ID of the addressant. '0' is used to denote "All".
   * @return the messages of the addressant.
   */
  public ImageMsg[] getAddressantMessages(int addressantId)
  {
    // The result keeps the order of messages. The index passed to readMessage, deleteMessage and
    // changeMessage points into this filtered list, so it holds only while messages and
    // selectedAddressant are unchanged.
    Vector amsg = new Vector(10);
    for (int i = 0; i < messages.length; i++)
    {
      for (int j = 0; j < messages[i].addressants.length; j++)
      {
        if ((messages[i].addressants[j] == addressantId)
          || (addressantId == 0))
        {
          amsg.addElement(messages[i]);
          break;
        }
      }
    }
    ImageMsg[] am = new ImageMsg[amsg.size()];
    amsg.copyInto(am);
    return am;
  }

  /**
   * Mark message as read.
   * @param selectedMessageIndex the index of the selected message.
   */
  public void readMessage(int selectedMessageIndex)
  {
    ImageMsg message = getAddressantMessages(selectedAddressant)[selectedMessageIndex];

    boolean oldState = true;
    for(int j=0; j < message.addressants.length; j++)
    {
      // With "All" selected, every recipient is marked read.
      if (selectedAddressant == 0)
      {
        oldState = oldState && message.isRead[j];
        message.isRead[j] = true;
      }
      if (message.addressants[j] == selectedAddressant)
      {
        oldState = message.isRead[j];
        message.isRead[j] = true;
        break;
      }
    }
    // Storage is rewritten only when oldState is false. With "All", that means some recipient had
    // not read the message before.
    if (!oldState)
    {
      writeStorageMessages();
    }
    selectedMessage = selectedMessageIndex;
    if (sv != null)
      sv.showMessage(message);
    checkNewMessages();
  }

  public void readAddressantMessages(int addressantId)
  {
    discardNewMessage();
    selectedAddressant = addressantId;
    overview = false;
    if (sv != null)
      sv.showAddressant(getAddressantMessages(addressantId));
  }

  /**
   * Delete the message currently selected. Depending on selection criteria
   * (the message addressants), the recipient may be removed or the message may
   * be totally deleted.
   *
   * @param currentMessageIndex the index of the currently selected message.
   */
  public void deleteMessage(int currentMessageIndex)
  {
    ImageMsg msg = getAddressantMessages(selectedAddressant)[currentMessageIndex];
    if (Logger.isDebugOn())
    {
      debug("Deleting message " + msg.timestamp
          + " for addressant " + selectedAddressant);
    }
    int[] addr = msg.addressants;
    int j = 0;
    // With a specific addressant and several recipients, only that recipient is removed. The
    // message and its file stay.
    if ((addr.length > 1) && (selectedAddressant != 0)
        )
    {
      int[] newAddressants = new int[addr.length - 1];
      boolean[] newRead = new boolean[addr.length - 1];
      boolean[] oldRead = msg.isRead;
      for (int i = 0; i < addr.length; i++)
        if (addr[i] != selectedAddressant)
        {
          // Filling the shorter array before the loop ends means the selected addressant is not a
          // recipient. The list is refreshed and nothing is changed or written.
          if (j == newAddressants.length)
          {
            readAddressantMessages(selectedAddressant);
            checkNewMessages();
            return;
          }
          newAddressants[j] = addr[i];
          newRead[j] = oldRead[i];
          j++;
        }
      msg.addressants = newAddressants;
      msg.isRead = newRead;
    }
    else if ((selectedAddressant == 0)
        || ((msg.addressants.length == 1)
        && (msg.addressants[0] == selectedAddressant)))
    {
      if (Logger.isDebugOn())
      {
        debug("Physically deleting message " + msg.timestamp);
      }
      // Total delete: remove the message from memory, then delete its file.
      long id = msg.timestamp;
      // The whole message goes when "All" is selected or the selected addressant is its only
      // recipient. The array is sized for exactly one message with this timestamp, and j is still
      // 0 because the branch above was not taken.
      ImageMsg[] msgs = new ImageMsg[messages.length - 1];
      for (int i = 0; i < messages.length; i++)
      {
        if (messages[i].timestamp != id)
        {
          msgs[j++] = messages[i];
        }
      }
      messages = msgs;
      File oldf = new File(storagePath, getFilename(id));
      if (oldf.exists())
        oldf.delete();
    }
    // This is also reached when neither branch applied, and the index is then rewritten unchanged.
    writeStorageMessages();
    readAddressantMessages(selectedAddressant);
    checkNewMessages();
  }

  /**
   * Delete all Image Memo DB storage.
   */
  public void deleteDB()
  {
    try
    {
      // Every plain file is removed, the index included, but the messages in memory are left as
      // they are.
      File fs = new File(storagePath);
      String[] names = fs.list();
      if (names != null)
      {
        for (int i = 0; i < names.length; i++)
        {
          try
          {
            File toDelete = new File(fs, names[i]);
            if (!toDelete.isDirectory())
            {
              toDelete.delete();
            }
          }
          catch (Exception ex)
          {
            Logger.error("Exception while deleting a file in image memo database.", ex);
          }
        }
      }
    }
    catch (Exception ex)
    {
      Logger.error("Exception while clearing image memo database.", ex);
    }
  }

  /**
   * Start composing new message.
   */
  public void composeNew()
  {
    newMsg = new ImageMsg(this);
    // This is a placeholder that assignMessage replaces at commit time.
    newMsg.timestamp = System.currentTimeMillis();
    newMsg.addressants = new int[0];
    newMsg.isRead = new boolean[0];
    newMsg.isNew = true;
    // -1 marks a new message rather than a change of an existing one.
    oldMsgId = -1L;
    if (sv != null)
      sv.editMessage(newMsg);
  }
  
  /**
   * Start changing a message for overview. This copies the selected message
   * as a new message.
   */
  public void changeMessage()
  {
    try
    {
      newMsg = new ImageMsg(this);
      newMsg.timestamp = System.currentTimeMillis();
      ImageMsg message = getAddressantMessages(selectedAddressant)[selectedMessage];
      oldMsgId = message.getTimestamp();
      newMsg.addressants = new int[message.addressants.length];
      System.arraycopy(message.addressants, 0, newMsg.addressants, 0,
          message.addressants.length);
      // The read flags start unread, one per copied recipient.
      newMsg.isRead = new boolean[message.addressants.length];
  
      File oldM = new File(storagePath, getFilename(oldMsgId));
      // The original image is copied into the draft file, so edits leave it untouched until
      // assignMessage.
      File newM = new File(storagePath, getFilename(0L));
      FileInputStream in = new FileInputStream(oldM);
      FileOutputStream out = new FileOutputStream(newM);
      byte[] tmp = new byte[4096];
      int read;
      while ((read = in.read(tmp)) != -1)
      {
        out.write(tmp, 0, read);
      }
      in.close();
      out.close();
      
      if (sv != null)
        sv.editMessage(newMsg);
    } catch (Exception ex)
    {
      Logger.error("Exception while writing modified message to storage.", ex);
      warning("ImageMemo.WRITE_STORAGE_ERROR");
    }
  }

  /**
   * Request to edit the new message. Show the graphic composer view.
   */
  public void editNewMessage()
  {
    if ((sv != null) && (newMsg != null))
    {
      sv.editMessage(newMsg);
    }
  }

  /**
   * Request to edit the addressants of the message currently being composed.
   */
  public void editMessageAddressants()
  {
    if ((sv != null) && (newMsg != null))
    {
      sv.editAddressants(newMsg.addressants);
    }
  }

  /**
   * Write provided image characters to a temporary file.
   *
   * @param body the input stream represinting the message body.
   */
  public void setMessageBody(InputStream body)
  {
    if (newMsg == null)
      return;

    try
    {
      // This overwrites the draft file. isNew is cleared only once the whole body has been
      // written.
      File f = new File(storagePath, getFilename(0L));
      FileOutputStream out = new FileOutputStream(f);
      byte[] tmp = new byte[4096];
      int read;
      while ((read = body.read(tmp)) != -1)
      {
        out.write(tmp, 0, read);
      }
      body.close();
      out.close();
      newMsg.isNew = false;
    }
    catch (Exception ex)
    {
      Logger.error("Exception while writing message body to storage.", ex);
      warning("ImageMemo.WRITE_STORAGE_ERROR");
    }
  }

  /**
   * Set the recipients for the message, setting the addressant array of the
   * new message. Also the read states need to be initialized.
   *
   * @param currentAddressants the addressants of the new message.
   */
  public void setMessageAddressants(int[] currentAddressants)
  {
    // The caller's array is stored as is, not copied.
    newMsg.addressants = currentAddressants;
    newMsg.isRead = new boolean[currentAddressants.length];
    for (int i = 0; i < currentAddressants.length; i++)
      newMsg.isRead[i] = false;
  }

  /**
   * Accepted composing a new message to the recipient(s) set in addressants.
   * This will add the new message to the array in memory and to the storage.
   */
  public void assignMessage()
  {
    if (newMsg != null)
    {
      File oldf = new File(storagePath, getFilename(0L));
      // The message is committed only with at least one recipient and an existing draft. Otherwise
      // it is just dropped from memory, and the draft file remains until discarded or cleaned at
      // the next load.
      if ((newMsg.addressants.length > 0) && (oldf.exists()))
      {
        // The message is stamped again at commit, so the final file name is the commit time.
        newMsg.timestamp = System.currentTimeMillis();
        File newf = new File(storagePath, getFilename(newMsg.timestamp));
        oldf.renameTo(newf);
        if (oldMsgId != -1L)
        {
          // The message was a modified one.
          for(int i = 0; i < messages.length; i++)
          {
            if (messages[i].timestamp == oldMsgId)
            {
              // A changed message takes the original's place in the array, and the original image
              // is deleted.
              messages[i] = newMsg;
              // Also delete the original file.
              File oldF = new File(storagePath, getFilename(oldMsgId));
              oldF.delete();
              break;
            }
          }
        }
        else
        {
          // New messages are appended at the end.
          ImageMsg[] msgs = new ImageMsg[messages.length + 1];
          System.arraycopy(messages, 0, msgs, 0, messages.length);
          msgs[msgs.length - 1] = newMsg;
          messages = msgs;
        }
        writeStorageMessages();
      }
    }
    newMsg = null;
    oldMsgId = -1L;
    checkNewMessages();
  }

  /**
   * Discard the newly composed message. All temporary files are deleted and
   * the new message is purged from memory.
   */
  private void discardNewMessage()
  {
    // The draft file is deleted whether or not a message is being composed.
    File oldf = new File(storagePath, getFilename(0L));
    if (oldf.exists())
      oldf.delete();
    if (newMsg != null)
    {
      newMsg = null;
    }
    oldMsgId = -1L;
  }

  /**
   * Request to reject the message being currently composed. Shows the screen
   * it was being composed on. Discards the newly composed message.
   */
  public void rejectMessage()
  {
    if (overview)
    {
      discardNewMessage();
      if (sv != null)
        sv.showOverview();
    }
    else
    {
      // readAddressantMessages also discards the draft.
      readAddressantMessages(selectedAddressant);
    }
  }

  /**
   * Show the overview screen.
   */
  public void toOverview()
  {
    overview = true;
    discardNewMessage();
    if (sv != null)
      sv.showOverview();
  }

  /**
   * Return the image body of the stored message.
   * @return the body of a stored message as an input stream.
   */
  InputStream getMessageBody(long id)
  {
    // This returns an open stream the caller must close, or null after showing a warning.
    File f = new File(storagePath, getFilename(id));
    try
    {
      if (f.exists())
      {
        return new FileInputStream(f);
      }
      else
      {
        warning( "ImageMemo.READ_STORAGE_ERROR");
      }
    }
    catch (Exception ex)
    {
      Logger.error("Exception while retrieving message body from storage.", ex);
      warning( "ImageMemo.READ_STORAGE_ERROR");
    }
    return null;
  }

  // Define color related methods.
  public Color getPenColor1()
  {
    return c1;
  }

  public Color getPenColor2()
  {
    return c2;
  }

  public Color getPenColor3()
  {
    return c3;
  }

  public Color getBackgroundColor()
  {
    return cbkg;
  }

  public byte getPenWidth()
  {
    return pen;
  }

  private void debug(String msg)
  {
    Logger.debug(msg);
  }

  /**
   * State of the application DP(s).
   * @return A StateNode representation of the application.
   */
  public StateNode getState()
  {
    StateNode imNode = new StateNode();
    imNode.setName("CP-GFXMSG");

    StateNode dp = new StateNode();
    imNode.addChild(dp);
    dp.setName("DATA_POINTS");

    // Only data point 0 is exported.
    for (int i=0; i < 1; i++)
    {
      byte[] dpValue = getDataPointRawValue(i);
      dp.setProperty("@DS_VALUE" + i, dpValue);
    }

    return imNode;
  }

  /**
   * Show a warning system message in the shell.
   * @param msg the message to show.
   */
  private void warning(String msg)
  {
    ServiceReference sref = null;
	// The manager is looked up on each call. bc is null after stop, so warnings raised then are
	// dropped.
	if ((activator != null) && (activator.bc != null))
	{
	    sref = activator.bc.getServiceReference(ApplicationManager.class.getName());
	}
    if (sref != null)
    {
      // The manager is cast to KShell, as in Activator.
      KShell sh = (KShell) activator.bc.getService(sref);
      if (sh != null) sh.showSystemMessage(2, msg, null);
    }
  }
}
