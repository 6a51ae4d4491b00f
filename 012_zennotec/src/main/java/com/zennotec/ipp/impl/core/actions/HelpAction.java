package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ParametersObject;
import com.zennotec.ipp.core.util.UpdatesUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.dialogs.AboutDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Dispatches help menu items by action id. Panel log ids match by prefix, all others exactly.
 */
public class HelpAction extends SAction {

  private IWorkbenchWindow window;
  private String id;
  private BJEBoard board = null;

  HelpAction(String text, String id, IWorkbenchWindow window,
      String shortcut) {
    super(text, null, id, window, shortcut);
    this.window = window;
    setId(id);
    setActionDefinitionId(id);
  }

  @Override
  public void run() {
    // action to open the help
    id = getId();
    if(id.equals("com.zennotec.ipp.help.open")) { //$NON-NLS-1$
      openHelpAction();
    }
    // action to open the about dialog
    else if(id.equals("com.zennotec.ipp.help.about")) { //$NON-NLS-1$
      openHelpAboutAction();
    }
    // action to retrieve the project log
    else if(id.equals("com.zennotec.ipp.help.projectlog")) { //$NON-NLS-1$
      retrieveProjectLog();
    }
    // action to retrieve the panel error logs
    else if(id.startsWith("com.zennotec.ipp.help.panellog")) { //$NON-NLS-1$
      ParametersObject paramObj = new ParametersObject();
      paramObj.ip = board.IP_ADDRESS;
      BoardUtil.retrieveErrorLogs(paramObj);
    }
    // action to retrieve the panel debug logs
    else if(id.startsWith("com.zennotec.ipp.help.paneldebug")) { //$NON-NLS-1$
      ParametersObject paramObj = new ParametersObject();
      paramObj.ip = board.IP_ADDRESS;
      BoardUtil.retrieveDebugLogs(paramObj);
    }
    // action to open the product catalogue page
    else if(id.equals("com.zennotec.ipp.help.updates")) { //$NON-NLS-1$
      openUpdateSearchAction();
    }
    // action to perform the IPP update check
    else if(id.equals("com.zennotec.ipp.help.check.ipp.updates")) { //$NON-NLS-1$
      UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.IPP_UPDATE, true);
    }
    // action to perform the CP update check
    else if(id.equals("com.zennotec.ipp.help.check.cp.updates")) { //$NON-NLS-1$
      UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.CP_UPDATE, true);
    }
    // action to perform the help update check
    else if(id.equals("com.zennotec.ipp.help.check.help.updates")) { //$NON-NLS-1$
      UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.HELP_UPDATE, true);
    }
  }

  /**
   * Zips the workspace .log, actionlog.txt and any *corrupted.txt from .metadata into a file the
   * user picks. If none exist, it shows a dialog and stops.
   */
  private void retrieveProjectLog() {
    // get the path for the workspace in the file system and then the
    // corresponding log path
    String srcLogPath = ResourcesPlugin.getWorkspace().getRoot()
        .getRawLocation().toOSString()
        + "/.metadata/" + ".log";//$NON-NLS-1$ //$NON-NLS-2$
    List<String> actionLogFiles = new ArrayList<String>();
    File dir = new File(ResourcesPlugin.getWorkspace()
        .getRoot().getRawLocation().toOSString()
        + "/.metadata/");//$NON-NLS-1$

    if(dir.isDirectory()) {
      // listFiles returns null on an I/O error.
      File[] files = dir.listFiles();
      if(files != null) {
        for(int i = 0; i < files.length; i++) {
          String fileName = files[i].getName();
          if((fileName.endsWith("corrupted.txt")) //$NON-NLS-1$
              || (fileName.equals("actionlog.txt"))) //$NON-NLS-1$
          {
            actionLogFiles.add(fileName);
          }
        }
      }
    }

    ZipOutputStream out = null;
    try {
      // if there is no project log
      File srcLogFile = new File(srcLogPath);
      // Goes on when at least one source exists.
      if(!srcLogFile.exists() && !(actionLogFiles.size() > 0)) {
        MessageDialog dialog = new MessageDialog(window.getShell(),
            Messages
                .getString("menu.help.error.missing.log.title"), //$NON-NLS-1$
            Messages
                .getString("menu.help.error.missing.log.message")); //$NON-NLS-1$
        dialog.open();

        return;
      }

      // show the file save dialog
      FileDialog fd = new FileDialog(window.getShell(),
          SWT.SAVE);
      fd.setFilterExtensions(new String[] { "*.zip" }); //$NON-NLS-1$
      fd.setFilterPath(IPPCore.LAST_FILE_PATH);

      String destLogPath = fd.open();
      if(destLogPath == null) {
        // action was canceled
        return;
      }
      // Remembered so the next file dialog opens at this path.
      IPPCore.LAST_FILE_PATH = destLogPath;

      // create the zip file
      out = new ZipOutputStream(new FileOutputStream(destLogPath));

      // create a ZipEntry and add .log file if it exists and then
      // add to the destination log file as an entry
      if(srcLogFile.exists()) {
        // Entries are flat, each named after its source file.
        ZipEntry entry = new ZipEntry(".log"); //$NON-NLS-1$
        out.putNextEntry(entry);
        addToZip(srcLogFile, out);
      }

      for(String s : actionLogFiles) {
        File corruptedLog = new File(dir, s);
        if(corruptedLog.exists()) {
          ZipEntry entry = new ZipEntry(s);
          out.putNextEntry(entry);
          addToZip(corruptedLog, out);
        }
      }

    } catch(IOException io) {
      Activator.log(IStatus.ERROR,
          this.getClass().getName() + " retrieveProjectLog()", io);//$NON-NLS-1$
    } finally {
      // Runs on every path, including the early returns before out is created.
      MetaDataManager.tryClosing(out);
    }
  }

  /**
   * Copies the file into the current entry in 2048-byte chunks, then closes the entry. Failures
   * are logged, not thrown, so the remaining files are still added.
   */
  private static void addToZip(File file, ZipOutputStream out) {
    // this is a quick stream copy
    byte[] data = new byte[2048];
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      int count = 0;
      while((count = in.read(data, 0, 2048)) != -1) {
        out.write(data, 0, count);
      }
      out.closeEntry();
      in.close();
    } catch(Exception ex) {
      Activator.log(IStatus.ERROR, "Adding file to zip failed!", ex);//$NON-NLS-1$
      // in.close was skipped if the copy failed first.
      if(in != null) {
        MetaDataManager.tryClosing(in);
      }
    }
  }

  private void openHelpAction() {
    HelpUtil.openHelp("modal_editProject");//$NON-NLS-1$
  }

  private void openHelpAboutAction() {
    AboutDialog dialog = new AboutDialog(window.getShell(),
        Messages.getString("HelpAction.aboutDialog")); //$NON-NLS-1$
    dialog.open();
  }

  private void openUpdateSearchAction() {
    String manufacturer = System.getProperty("IPP.manufacturer");//$NON-NLS-1$
    String language = System.getProperty("IPP.language");//$NON-NLS-1$
    // Any manufacturer other than the one compared, including unset, selects the first url. Any
    // language but "de", including unset, selects the English page.
    boolean bje = !"ABB".equals(manufacturer);//$NON-NLS-1$
    boolean en = !"de".equals(language);//$NON-NLS-1$
    String url = ""; //$NON-NLS-1$
    if(bje) {
      url = "www.catalogue.example"; //$NON-NLS-1$
    } else if(en) {
      url = "http://www.products.example/en/product_tree.htm"; //$NON-NLS-1$
    } else {
      url = "http://www.products.example/de/product_tree.htm"; //$NON-NLS-1$
    }

    boolean windows = HelpAction.isWindowsPlatform();
    String cmd = null;
    try {
      // On other platforms nothing is launched and nothing is logged.
      if(windows) {
        // rundll32 with url.dll,FileProtocolHandler passes the url to the default Windows handler.
        cmd = HelpAction.getWinPath() + " " + url; //$NON-NLS-1$
        Runtime.getRuntime().exec(cmd);
      }
    } catch(IOException e) {
      Activator.log(IStatus.ERROR, "Could not open url " + url, e); //$NON-NLS-1$
    }
  }

  public static boolean isWindowsPlatform() {
    String os = System.getProperty("os.name"); //$NON-NLS-1$
    // An unset os.name counts as non-Windows.
    if((os != null) && os.startsWith("Windows")) { //$NON-NLS-1$
      return true;
    }

    return false;
  }

  private static final String WIN_ID = "Windows"; //$NON-NLS-1$
  private static final String WIN_PATH = "rundll32"; //$NON-NLS-1$
  private static final String WIN_FLAG = "url.dll,FileProtocolHandler"; //$NON-NLS-1$

  /**
   * Gets windows path.
   *
   * @return the windows path
   */
  public static String getWinPath() {
    // WIN_ID is not used here.
    return WIN_PATH + " " + WIN_FLAG; //$NON-NLS-1$
  }

  public void setBoard(BJEBoard board) {
    this.board = board;
  }
}
