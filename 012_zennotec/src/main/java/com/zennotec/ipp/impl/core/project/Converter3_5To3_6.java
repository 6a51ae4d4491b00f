/*
 * Migrates a panel project by removing every RTC item and by rewriting the properties of the IPP
 * panels. While the project is parsed it reads the project language, lets the superclass do its
 * work, and then defragments properties.db. For each panel, RTC config files are deleted together
 * with their database records, and their headlines are shown to the user in a dialog. CP-RTC nodes
 * are also pruned from the welcome page and from the control screen configs. The toStore field is
 * shared between removeRTCNodes and processPanel.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class Converter3_5To3_6 extends AbstractConverter2 {
  
  /**
   * Reported through getMinorVersion.
   */
  private static final int MINOR_VERSION = 6;
  
  /**
   * Relative to each panel directory; processPanel deletes every config file in it and then the
   * directory itself.
   */
  public static final String CP_RTC_CONFIGS_DIR = "configuration/multiples/CP-RTC";
  private static final String CP_WELCOME_CONFIG = "configuration/always_present/applications/CP-WELCOME/config.xml";
  private static final String CP_CS_CONFIGS_DIR = "configuration/multiples/CP-CS";
  private static final String CP_RTC_ADDITIONAL = "RTC_ACTIVE";
  
  /**
   * Set by removeRTCNodes when it removes a node, and reset by processPanel after each save, so a
   * config file is rewritten only when its own tree changed.
   */
  private boolean toStore = false;
  /**
   * Stays null when project_ipp.properties or its key is missing; then deleteDBProps matches no
   * record and falls back to the untitled headline.
   */
  private String projectLanProp = null;
  
  @Override
  protected int getMinorVersion() {
    return MINOR_VERSION;
  }
  
  @Override
  protected void parseProjectData(File[] panels) throws IOException {
    // try to extract the language used by the project
    Properties props = new Properties(); 
    FileInputStream in = null;
    try {
      in = new FileInputStream(new File(
          TMP_DIR, "project_ipp.properties"));
      props.load(in);
      projectLanProp = props.getProperty(
          "engineer.selected.language");
    } catch (FileNotFoundException ex) {
      // ignore
    } catch (IOException ex) {
      // ignore
    } finally {
      MetaDataManager.tryClosing(in);
    }
    
    super.parseProjectData(panels);
    
    // now defragment
    IDBAccess dao = DBAccessFactory.getDao(
        (new File(TMP_DIR, "properties.db")).getAbsolutePath());
    if (dao == null) {
      // no access, nothing to defragment
      return;
    }
    try {
      // perform defrag
      dao.defragment();
    } catch (Exception ex) {
      // ignore, nothing to do
    } finally {
      dao.close();
    }
  }
  
  @Override
  protected void processPanel(File panel) throws IOException {
    // Holds one headline per removed RTC item, for the dialog.
    List<String> rtcs = new Vector();
    // firstly check if there are RTC cards
    File f = new File(panel, CP_RTC_CONFIGS_DIR);
    if (f.exists() && f.isDirectory()) {
      File[] files = f.listFiles();
      for (int i = 0; i < files.length; i++) {
        ConfigNode cn = ConverterUtil.loadConfigNode(files[i]);
        // need to remove the properties from the db
        int rtcUID = (Integer) cn.getProperty("IPP_UID");
        // A new dao is fetched for each file because deleteDBProps closes the database container
        // when it finishes.
        IDBAccess dao = DBAccessFactory.getDao(
            (new File(TMP_DIR, "properties.db")).getAbsolutePath());
        // now remove the rtc config
        files[i].delete();
        // and the properties
        rtcs.add(deleteDBProps(rtcUID, dao));
      }
      // remove the RTC dir
      f.delete();
    }
    // finally tell the user the RTC items removed
    if (rtcs.size() > 0) { 
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      new RTCsRemovedDialog(shell, Messages.getString("info.remove.rtc.title"),
          Messages.getString("info.remove.rtc.msg"), rtcs).open();
    }
    
    // now remove RTC nodes from the welcome pages
    f = new File(panel, CP_WELCOME_CONFIG);
    // Unlike the RTC and control screen directories, the welcome config is loaded without an
    // existence check.
    ConfigNode welcomeConfig = ConverterUtil.loadConfigNode(f);
    removeRTCNodes(welcomeConfig);
    if (toStore) {
      // re-save the file
      ConverterUtil.storeConfigNode(welcomeConfig, f);
      toStore = false;
    }
    // do the same for control screens
    f = new File(panel, CP_CS_CONFIGS_DIR);
    if (f.exists() && f.isDirectory()) {
      File[] screens = f.listFiles();
      for (File screen : screens) {
        ConfigNode screenNode = ConverterUtil.loadConfigNode(screen);
        removeRTCNodes(screenNode);
        if (toStore) {
          // re-save the file
          ConverterUtil.storeConfigNode(screenNode, screen);
          toStore = false;
        }
      }
    }
  }
  
  /**
   * Walks the tree depth first and removes every child whose $CF_TYPE is CP-RTC; only the children
   * that are kept are searched further.
   */
  private void removeRTCNodes(ConfigNode node) {
    ConfigNode child;
    for (int i = 0; i < node.getChildrenCount(); i++ ) {
      child = node.getChildAt(i);
      String type = (String)child.getProperty("$CF_TYPE");
      if ("CP-RTC".equals(type)) {
        node.remove(child);
        // Removing shifts the later siblings left, so the same index is checked again; removing
        // child 2 of 5 puts the old child 3 at index 2.
        i--;
        if (!toStore) {
          toStore = true;
        }
      } else {
        removeRTCNodes(child);
      }
    }
  }
  
  @Override
  protected void processIPPPanel(File ippPanel) {
    // Deletes every entry whose name begins with CP-RTC; a missing path or a plain file does
    // nothing.
    if (ippPanel.exists() && ippPanel.isDirectory()) {
      File[] files = ippPanel.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].getName().startsWith("CP-RTC")) {
          files[i].delete();
        }
      }
    }
  }
  
  @Override
  protected void processIPPPanelProperties(File file) {
    Properties props = new Properties();
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(file);
      props.load(in);
      // The input is closed before the output opens on the same file, so the file is read fully
      // before it is truncated. The file is rewritten even when CP-ADDAPPS is absent.
      in.close();
      Object value = props.get("CP-ADDAPPS");
      if (value != null) {
        String res = parseAdditionalApps((String)value);
        props.put("CP-ADDAPPS", res);
      }
      out = new FileOutputStream(file);
      props.store(out, "");
    } catch (FileNotFoundException ex) {
      // ignore
    } catch (IOException ex) {
      // ignore
    } finally {
      MetaDataManager.tryClosing(in);
      MetaDataManager.tryClosing(out);
    }
  }
  
  /**
   * Cuts a fixed-width span around the first RTC_ACTIVE, from 15 characters before it to 33 after
   * its end. With the key at index 40, characters 0 to 24 are kept and the text resumes at 40 + 10
   * + 33 = 83.
   */
  private String parseAdditionalApps(String additional) {
    int index = additional.indexOf(CP_RTC_ADDITIONAL);
    if (index != -1) {
      String s1 = additional.substring(0, index - 15);
      String s2 = additional.substring(index +
          CP_RTC_ADDITIONAL.length() + 33);
      additional = s1 + s2;
    }
    return additional;
  }
  
  @SuppressWarnings("unchecked")
  private String deleteDBProps(int rtcUID, IDBAccess dao) {
    // constrain on the rtc uid
    ObjectContainer db = dao.getDB();
    Query q = db.query();
    q.constrain(UTF8Properties.class);
    // Matches every UTF8Properties record stored under this RTC uid, whatever its locale.
    q.descend("objectUid").constrain(rtcUID);
    ObjectSet<UTF8Properties> res = q.execute();
    String name = null;
    List<UTF8Properties> toRemove = new ArrayList();
    while (res.hasNext()) {
      UTF8Properties next = res.next();
      toRemove.add(next);
      // we are interested in the current language
      if (name == null && next.locale.equals(projectLanProp)) {
        name = next.getProperty("HEADLINE_TEXT");
      }
    }
    // need to do this outside of the previous actions
    for (UTF8Properties nextProps : toRemove) {
      db.delete(nextProps);
      // Each deletion is committed on its own.
      db.commit();
    }
    // close db
    db.close();
    // default to not found
    if (name == null) {
      name = Messages.getString("headline.untitled");
    }
    return name;
  }
  
}
