/*
 * Schedules a repeating background save of the active project into timestamped copies. The copies
 * go beside the project file, or into the workspace root when the project has no file.
 * runAutoSaveTimer creates the shared daemon Timer and replaces the task whenever the configured
 * interval changes, while cancelAutoSaveTimer tears the timer down and deletes a copy whose stream
 * is still open. Each run saves only when the undo manager or the project reports changes, keeps
 * at most max_autosave_files copies by deleting the oldest, and stores the newest copy's absolute
 * path in the plugin preference store. All state is static, so one schedule serves the whole
 * application.
 */
package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class Autosave {

  /**
   * The preference key includes the OS user name, so the stored autosave path entry differs per
   * user.
   */
  public static final String PREFIX = "program.options." + System.getProperty("user.name") + ".";//$NON-NLS-1$ //$NON-NLS-2$
  public static final String PATH_TO_AUTOSAVEFILE = "path_to_autosaveFile"; //$NON-NLS-1$
	
  private static Timer timer = null;
  private static TimerTask autoSaveTask = null;
  private static String autosaveFile = null;
  /**
   * Sentinel interval meaning nothing is scheduled; as long as it differs from the configured
   * interval, the next runAutoSaveTimer call schedules a task.
   */
  private static int minutes = -33;
  private static int max_autosave_files = 5;
  /**
   * Copies written so far, oldest first; index 0 is deleted once counter reaches the limit.
   */
  private static Vector<File> autosaveFiles = new Vector<File>(max_autosave_files);
  private static int counter = 0;
  /**
   * Stream of the copy being written; it is non-null while saveProject runs, which is what
   * cancelAutoSaveTimer checks before deleting a partial file.
   */
  private static FileOutputStream fos = null;
  private static String prjFile = null;
  /**
   * Set by cancelAutoSaveTimer and cleared at the start of each save, so an IOException caused by
   * closing the stream from outside does not raise an error dialog.
   */
  private static boolean isStoppedFromOutside = false;
	
  public static void runAutoSaveTimer() {
    // Calling again with an unchanged interval does nothing, so this can be invoked after every
    // options change.
    if(ProgramOptionsDialog.AUTO_SAVE_ENABLED) {
      if(minutes != ProgramOptionsDialog.AUTO_SAVE_INTERVAL) {
        // Without an active project, minutes stays unchanged, so a later call retries the
        // scheduling.
        if(Project.getActiveProject() == null) {
          return;
        }
        if(timer == null) {
          timer = new Timer("Autosave timer", true); //$NON-NLS-1$
        }
        minutes = ProgramOptionsDialog.AUTO_SAVE_INTERVAL;
        // Interval in milliseconds; for example, 5 minutes gives 300000.
        final int period = 60000 * minutes;
				
        // The system property overrides the file limit; a value that does not parse is logged and
        // the previous limit is kept.
        String maxFiles = System.getProperty("IPP.maxautosavefiles"); //$NON-NLS-1$
        if(maxFiles != null) {
          try {
            max_autosave_files = Integer.parseInt(maxFiles);
          } catch(Throwable e) {
            Activator.log(IStatus.ERROR, "[Autosave]", e); //$NON-NLS-1$
          }
        }
				
        // Only one task may run on the shared timer; purge drops the cancelled task from the
        // timer's queue.
        if(autoSaveTask != null) {
          autoSaveTask.cancel(); // stop the last task if the period
                                 // has been changed
          timer.purge();
        }
        autoSaveTask = new TimerTask() {
          public void run() {
            Project prj = Project.getActiveProject();
            if(prj == null) {
              return;
            }
						
            // changes in project and in document ?
            if(DoManager.getInstance().isDirty() || Project.getActiveProject().isDirty()) {
              isStoppedFromOutside = false;
              String currentThreadName = Thread.currentThread().getName();
              // The thread name shows that a save is in progress while it runs.
              Thread.currentThread().setName(currentThreadName + " - saving project ..."); //$NON-NLS-1$
              String DATE_FORMAT_NOW = "HH.mm__dd.MM.yyyy"; //$NON-NLS-1$
              SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
              Date date = Calendar.getInstance().getTime();
              String timestamp = sdf.format(date);
              String fileSuffix = "_autosave_" + timestamp + "_.ipp"; //$NON-NLS-1$ //$NON-NLS-2$
              String newFileName = "";
              String originalName = null;
              String prjName = prj.getName();
              newFileName = prj.getProjectFile();
              if(newFileName != null && !newFileName.equals("")) {
                originalName = newFileName;
                // Drops the last four characters, so a project file house.ipp gives
                // house_autosave_<timestamp>_.ipp, with the timestamp in the HH.mm__dd.MM.yyyy
                // pattern.
                newFileName = newFileName.substring(0, newFileName.length() - 4);
                newFileName += fileSuffix;
              } else {
                // Projects without a file are saved into the workspace root under the project
                // name.
                String path_to_workspace = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();
                originalName = path_to_workspace + File.separator + prjName; //$NON-NLS-1$
                newFileName = originalName + fileSuffix;
              }
              // skip the autosave if the generated file name is too long
              if(newFileName.length() > 259) {
                MessageHandler.openInformationDialog(
                    Messages.getString("autosave.warning.title"), //$NON-NLS-1$
                    Messages.format("autosave.warning.msg", new Object[] { //$NON-NLS-1$
                        originalName }));
                Activator.log(IStatus.WARNING,
                    "No changes were made. Autosaving is skipped, because the project file name is too long: " + newFileName, //$NON-NLS-1$
                    null);
                Thread.currentThread().setName(currentThreadName);
                return;
              }
              prjFile = newFileName;
              File f = new File(prjFile);
              // With the default limit of 5, the first five saves only count up, and the sixth
              // save deletes the first copy from disk before the new one is tracked.
              if(counter >= max_autosave_files) {
                File todel = autosaveFiles.remove(0);
                todel.delete(); // remove the oldest file from the disk
              } else {
                counter++;
              }
              autosaveFiles.add(f);
              try {
                fos = new FileOutputStream(prjFile);
                try {
                  // The in-autosave flag is set around saveProject and cleared after the outer
                  // catch, so it is reset whether the save succeeds or throws.
                  ProjectAction.setInAutoSave(true);
                  ProjectManager.saveProject(fos, false, false);
                  // Cleared only after a completed save, so cancelAutoSaveTimer will not delete a
                  // finished copy.
                  fos = null;
									
                  // The preference entry is rewritten when the newest copy's path differs from the
                  // one last stored; the store is then saved to disk so the path survives a
                  // restart.
                  if((!isStoppedFromOutside && autosaveFile == null) || !autosaveFile.equals(prjFile)) {
                    autosaveFile = prjFile;
										
                    IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
                    prefs.setValue(PREFIX + PATH_TO_AUTOSAVEFILE, new File(autosaveFile).getAbsolutePath());
                    try {
                      ((ScopedPreferenceStore)prefs).save();
                    } catch(Exception e) {
                      Activator.log(IStatus.ERROR, "[ScopedPreferenceStore]", e); //$NON-NLS-1$
                    }
                  }
                } catch(IOException e) {
                  if(!isStoppedFromOutside) {
                    // The timer thread may not touch SWT, so the dialog opens on the display thread.
                    PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                    // The last shell returned by the display serves as the dialog's parent.
                    Shell[] shells = PlatformUI.getWorkbench().getDisplay().getShells();
                    String title =
                        Messages.getString("autosave.error.title"); //$NON-NLS-1$
                    String msg = Messages.getString("autosave.error.msg"); //$NON-NLS-1$
                    MessageDialog.openErrorDialog(
                        shells[shells.length - 1],
                        title,
                        msg);
                    });
                    Activator.log(IStatus.ERROR, "[Autosave]", e); //$NON-NLS-1$
                  }
                }
              } catch(Throwable e) {
                Activator.log(IStatus.ERROR, "[Autosave]", e); //$NON-NLS-1$
              }
              // clear the flag at the end of the autosave even if an error has occured
              ProjectAction.setInAutoSave(false);
              // Resets the thread name to the one given when the Timer was created.
              Thread.currentThread().setName("Autosave timer"); //$NON-NLS-1$
            } else {
              // Nothing changed since the last run, so no copy is written and the rotation is left
              // untouched.
              Activator.log(IStatus.WARNING, "No changes were made. Autosaving skipped.", null); //$NON-NLS-1$
            }
          }
        };
        int delay = period;
        timer.schedule(autoSaveTask, delay, period);
      }
    } else {
      cancelAutoSaveTimer();
    }
  }
	
  /**
   * Setting timer to null and minutes back to the sentinel lets a later runAutoSaveTimer build a
   * fresh timer and schedule again.
   */
  public static void cancelAutoSaveTimer() {
    if(timer != null) {
      isStoppedFromOutside = true;
      timer.cancel();
      timer = null;
      minutes = -33;
      try {
        // A non-null stream means a save is still running or stopped mid-write; the stream is
        // closed and its file removed from disk.
        if(fos != null) {
          fos.close();
          new File(prjFile).delete();
          autosaveFiles.remove(prjFile);
        }
      } catch(IOException e) {
        Activator.log(IStatus.ERROR, "[Autosave]cancelAutoSaveTimer()", e); //$NON-NLS-1$
      }
    }
  }
}
