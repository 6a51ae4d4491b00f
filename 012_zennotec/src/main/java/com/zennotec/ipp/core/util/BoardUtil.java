/*
 * Moves panel configurations between the designer, a board reached by IP address and the file
 * system, and also asks a board to identify itself or hand over its logs. Most public entry points
 * pack their arguments into a ParametersObject and pass an operation code to runInNewThread. It
 * runs the work on a worker thread while the calling thread keeps dispatching display events, so
 * the caller returns only when the work has ended. Board operations connect through getConnection,
 * which tries stored credentials and then a login dialog. A board download is written to a
 * temporary zip, checked by validatePanel and loaded by downloadFromFS, with failure signalled
 * through the shared static operationStatus flag. createZipFile and its helpers pack a directory
 * tree into a zip archive.
 */
package com.zennotec.ipp.core.util;

import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.actions.CPConnector;
import com.zennotec.ipp.impl.core.dialogs.LoginDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class BoardUtil {
	
	/**
	 * Operation codes read only by the switch in runInNewThread; they only need to be distinct.
	 */
	private static final int IDENTIFY = 0;
	private static final int IDENTIFY_SEC=1;
	private static final int UPLOAD_TO_BOARD = 2;
	private static final int UPLOAD_TO_FS = 3;
	private static final int DOWNLOAD_FROM_BOARD = 4;
	private static final int DOWNLOAD_FROM_FS = 5;
	
	
	/**
	 * Cleared by the worker-side downloadFromBoard when it cannot connect or the export throws.
	 * The public downloadFromBoard reads it after the worker ends, and on that failure path resets
	 * it to true for the next call.
	 */
	private static boolean operationStatus = true;
	
	/**
	 * Set by downloadFromFS before a panel is loaded, to one more than the highest cross-reference
	 * index in the active project. For indices {0, 3, 7} it becomes 8; with no cross-references
	 * maxIndex stays -1 and it becomes 0. It holds -1 until the first download.
	 */
	public static int crossReferenceCount = -1;
	
	private static final String CP_WEB_DIR = "configuration/singletons/CP-INTERNET";
	private static final String CP_WEB_FILE = "configuration/singletons/CP-INTERNET/config.xml";
	private static final String CP_SINGLETONS_PROPERTIES = "localization/singletons";

	/**
	 * Resolved once when the class is loaded.
	 */
	public static final File TMP_DIR = Activator.getTempFile("webcp");

	/**
	 * Identify IPP
	 * 
	 * @param ip
	 *            ip address
	 */
	public static void identify(String ip) {
		// Blocks until the worker has asked the board to identify itself, or has given up because
		// no connection was made.
		ParametersObject paramObj = new ParametersObject();
		paramObj.ip = ip;
		runInNewThread(IDENTIFY, paramObj);
	}
	/**
	 * Identify IPP
	 * 
	 * @param ip
	 *            ip address
	 */
	public static void identify(String ip, int seconds) {
		ParametersObject paramObj = new ParametersObject();
		paramObj.ip = ip;
		// Passed unchanged to identifyPanel(int) by identifySec.
		paramObj.seconds = seconds;
		runInNewThread(IDENTIFY_SEC, paramObj);
	}
	/**
	 * Upload to board
	 * 
	 */
	public static void uploadToBoard(String ip, IPanel panel) {
		ParametersObject paramObj = new ParametersObject();
		paramObj.ip = ip;
		// The panel also supplies the stored credentials that getConnection tries, and it receives
		// the credentials that worked.
		paramObj.panelToUpload = panel;
		runInNewThread(UPLOAD_TO_BOARD, paramObj);
	}

	/**
	 * Upload to file system
	 */
	public static void uploadToFS(String path, IPanel panel) {
		ParametersObject paramObj = new ParametersObject();
		paramObj.uploadPath = path;
		paramObj.panelToUpload = panel;
		// An exception thrown inside the worker thread does not reach this thread. This catch only
		// sees failures in starting the thread or dispatching events.
		try {
			runInNewThread(UPLOAD_TO_FS, paramObj);
		} catch(Throwable e) {
			Activator.log(IStatus.ERROR,BoardUtil.class.getName()+" uploadToFS(): failed to upload: "+panel+" to "+path, e);
		}
	}

	/**
	 * Download from IPP
	 */
	public static void downloadFromBoard(String ip) {
		ParametersObject paramObj = new ParametersObject();
		paramObj.ip = ip;

		try {
			// On success the worker has stored the downloaded zip in
			// paramObj.downloadedFromBoardTempFile before this call returns.
			runInNewThread(DOWNLOAD_FROM_BOARD, paramObj);
			// if download failed (user cancelled/could not connect etc)
			if (!operationStatus) {
				operationStatus = true; // next operation defaults to true
				return;
			}
			// Passing paramObj makes downloadFromFS report errors with the board message codes.
			// board=true makes it delete the temporary file once loading ends.
			String path = paramObj.downloadedFromBoardTempFile.getPath();
			if (validatePanel(path)) {
				downloadFromFS(null, paramObj, true);
			} else {
				ProgressDialog.close();
			}
		} catch (Throwable exc) {
			Activator.log(IStatus.ERROR, "Error downloading panel", exc);
			ProgressDialog.close();
			MessageHandler.handleMessage(MessageHandler.DOWNLOAD_FROM_BOARD_FAILED_ERR, paramObj);
		} 
		return;
	}

	/**
	 * Used only on the board download path. A false result makes the caller close the progress
	 * dialog without loading the file.
	 */
	private static boolean validatePanel(String path) {
		// Only .zip files are checked. Any validator state without a case below returns false
		// without a message.
		if (path.endsWith(".zip")) {
			int state = ConfigUtils.validateCPProject(path);
			switch (state) {
			case ConfigUtils.PROJECT_STATUS_OK:
				return true;
			case ConfigUtils.PROJECT_STATUS_INCORRECT:
				MessageHandler.openInformationDialog(Messages.getString("constant.error"),
					Messages.getString("error.download.project.incorrect"));
				break;
			case ConfigUtils.PROJECT_STATUS_UNSUPPORTED:
				MessageHandler.openInformationDialog(Messages.getString("constant.error"),
					Messages.getString("error.download.projectversion.incorrect"));
				break;
			}
		} else {
			MessageHandler.openInformationDialog(Messages.getString("constant.error"),
				Messages.getString("error.download.project.incorrect"));
		}
		return false;
	}

	/**
	 * Download from file system
	 */
	@SuppressWarnings("unchecked")
	public static void downloadFromFS(String path, ParametersObject paramObj, boolean board) {
		// Declared outside the try so that the outer finally can close the archive, and delete the
		// temporary file when board is true, on every exit path, including the early returns.
		File panelFile = null;
		ZipFile zipFile = null;

		try {
			// A null paramObj means a file chosen from the file system. Otherwise the board's
			// temporary file is loaded, and the error codes below follow the same split.
			panelFile = paramObj == null ? new File(path) : paramObj.downloadedFromBoardTempFile;
			// A missing file or one that is not a zip throws here and ends up in the outer catch
			// as a generic download error.
			zipFile = new ZipFile(panelFile);

			ZipEntry configEntry;

			// check if given panel has CP-SHELL service
			configEntry = zipFile.getEntry("configuration/always_present/"
					+ (PanelConfiguration.SHELL.isApplication() ? "applications" : "services")
					+ "/" + PanelConfiguration.SHELL.getName() + "/" + "config.xml");

			// Without the shell configuration the archive is not treated as a panel. It is
			// reported like an empty download, and the finally still closes the zip.
			if (configEntry == null) {
				// Shell service missing
				MessageHandler.handleMessage(MessageHandler.EMPTY_DOWNLOAD_PANEL_ZIP, null);
				ProgressDialog.done();
				return;
			}

			// find out what kind of a panel it is
			ZipEntry mfEntry = zipFile.getEntry("META-INF/manifest.mf");
			Hashtable manifest = ConfigUtils.parseManifest(zipFile.getInputStream(mfEntry));
			String sizeText = (String) manifest.get("Display-Size");
			IObject[] objects = ObjectsRegistry.getObject(IObject.Type.PANEL, null);

			IPanel panel = null;
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric
			// Display-Size, which the outer catch turns into a generic download error.
			int size = Integer.valueOf(sizeText).intValue();
			IPanel.Types type = IPanel.Types.getPanelType(size);

			// find what kind of a panel can download this file
			for (int i = 0; i < objects.length; i++) {
				if (((IPanel) objects[i]).getPanelType() == type) {
					panel = (IPanel) objects[i];
				}
			}

			// after this we must have some panel type, otherwise we can not do
			// anything, so return error
			if (panel == null) {
				MessageHandler.handleMessage(MessageHandler.EMPTY_DOWNLOAD_PANEL_ZIP, null);
				ProgressDialog.done();
				return;
			}

			IPanel loadedPanel = null;

			// use the panel download save context while loading
			CPResourceManager.setSaveContext(CPResourceManager.SaveContext.PANEL_DOWNLOAD);
			
			// Scans the existing cross-reference keys for the largest index, so that indices from
			// the loaded panel can follow the project's own.
			Integer maxIndex =-1;
			Set<Integer> crRefIndices = Project.getActiveProject().getCrossReferences().keySet();
			for(Integer index:crRefIndices) {
				maxIndex = Math.max(maxIndex, index);
			}
			crossReferenceCount = maxIndex+1;
			
			boolean hasExtendedEib = false;
			try {
				// prefer the plain text extended EIB file, fall back to the binary one
				ZipEntry extEibEntry = zipFile.getEntry("resources/ipp/eib_ext.xml");
				if (extEibEntry == null) {
					extEibEntry = zipFile.getEntry("resources/ipp/eib_ext.bin");
				}
				hasExtendedEib = (extEibEntry != null);
				
				// Group addresses are loaded in two parts around panel.load: part 1 after the
				// project's addresses are cleared here, and part 2 only after the panel loaded and
				// has a name. The same base path, without extension, is passed to both.
				Project.getActiveProject().removeAllGAs();
				ProjectManager.loadGroupAddressesPart1(zipFile, Project.getActiveProject(), hasExtendedEib ? "resources/ipp/eib_ext" : "configuration/always_present/services/CP-EIB/config");
				ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_FS, 100);

				loadedPanel = panel.load(panelFile, false);
				ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_FS, 200);
				ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_BOARD, 300);
			} catch (Exception ex) {
				Activator.log(IStatus.ERROR, "Error loading panel", ex);
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException exOnClose) {
						// ignore
					}
				}
				if (panelFile != null && board)
					panelFile.delete();
				DoManager.getInstance().clearHistory();
				
				if (ex instanceof NotSupportedFeatureException)
					MessageHandler.handleMessage(paramObj == null ? MessageHandler.DOWNLOAD_FS_FAILED_MISSING_PLUGINS
							: MessageHandler.DOWNLOAD_BOARD_FAILED_MISSING_PLUGINS, paramObj);
				else
				MessageHandler.handleMessage(paramObj == null ? MessageHandler.DOWNLOAD_FROM_FS_FAILED_ERR
						: MessageHandler.DOWNLOAD_FROM_BOARD_FAILED_ERR, paramObj);
				return;
			} finally {
				// Restores the normal save context whether loading succeeded or threw.
				CPResourceManager.setSaveContext(CPResourceManager.SaveContext.NORMAL);
			}

			String name = (String) loadedPanel.getProperty("CP-UPNP.FRIENDLY_NAME");

			// Recording is paused so that the rename and the second group-address pass are not
			// undoable steps. The finally restarts it and always fires GA_DOWNLOADED_EVENT, even
			// on the early return for a missing friendly name.
			DoManager.getInstance().stopAddToHistoryState();
			try {
				if (name == null) {
					Activator.log(IStatus.ERROR, "Error downloading panel: Missing UPNP properties:" + loadedPanel.getNode("CP-UPNP"), null);
					MessageHandler.handleMessage(MessageHandler.DOWNLOAD_FAILED_INCOMPL_CONFIG, null);
					ProgressDialog.done();
					return;
				}

				// set panel name from loaded model
				loadedPanel.setName(name);

				ProjectManager.loadGroupAddressesPart2(zipFile, Project.getActiveProject(), hasExtendedEib ? "resources/ipp/eib_ext" : "configuration/always_present/services/CP-EIB/config");
			} finally {
				DoManager.getInstance().startAddToHistoryState();
				// notify listeners that group addresses were downloaded
				MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_DOWNLOADED_EVENT);
				MetaDataManager.startPropertyUpdate(evt);
				MetaDataManager.endPropertyUpdate();
			}

			Project.getActiveProject().addPanel(loadedPanel, "");
			ProgressDialog.done();
			MessageHandler.handleMessage(MessageHandler.DOWNLOAD_SUCCESSFUL_MSG, null);
		} catch (Throwable exc) {
			Activator.log(IStatus.ERROR, "Error downloading panel", exc);
			exc.printStackTrace();
			ProgressDialog.close();
			MessageHandler.handleMessage(paramObj == null ? MessageHandler.DOWNLOAD_FROM_FS_FAILED_ERR
					: MessageHandler.DOWNLOAD_FROM_BOARD_FAILED_ERR, paramObj);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException exOnClose) {
					// ignore
				}
			}
			if (panelFile != null && board)
				panelFile.delete();
		}

		// Reached after a full load or after the outer catch. Every early return above skips it,
		// so in those cases the history is not cleared and the project is not marked dirty here.
		DoManager.getInstance().clearHistory();
		Project.getActiveProject().setDirty(true);
	}

	/**
	 * @param paramObj
	 */
	public static void retrieveErrorLogs(final ParametersObject paramObj) {
		// Opens SWT dialogs directly instead of going through runInNewThread, so it has to be
		// called on the display thread. Cancelling the file dialog still runs the finally, which
		// closes the connection.
		CPConnector conn = getConnection(paramObj);
		// did not get a connection
		if (conn == null)
			return;
		try {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
			fd.setFilterNames(new String[] { "ZIP Files" });
			fd.setFilterExtensions(new String[] { "*.zip" });
			fd.setFilterPath(IPPCore.LAST_FILE_PATH);
			String location = fd.open();
			if (location == null)
				return; // cancel pressed - need to exit
			IPPCore.LAST_FILE_PATH = location;
			conn.getCPConnection().retrieveErrorLogs(location);
		} catch (CPException e) {
			Activator.log(IStatus.ERROR, BoardUtil.class.getName()+ " retrieveErrorLogs(): error" + paramObj, e);
		} finally {
			try {
				conn.getCPConnection().close();
			} catch (Exception err) {
			}
		}
		
		}

		/**
		 * The shell is read before the connection check, and the cursor is switched to busy only
		 * after a directory has been chosen.
		 */
		public static void retrieveDebugLogs(final ParametersObject paramObj) {
			CPConnector conn = getConnection(paramObj);
			final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Cursor standard = null;
			Cursor busy = null;
			// did not get a connection
			if (conn == null)
				return;
			try {
			DirectoryDialog dd = new DirectoryDialog(shell, SWT.SAVE);
			dd.setFilterPath(IPPCore.LAST_FILE_PATH);
			String location = dd.open();
			if (location == null)
				return; // cancel pressed - need to exit
			IPPCore.LAST_FILE_PATH = location;
			standard = shell.getCursor();
			// The busy cursor owns a system resource, so the finally disposes it after restoring
			// the previous cursor.
			busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT); 
			shell.setCursor(busy); 
			if(conn.getCPConnection()!=null) {
				conn.getCPConnection().retrieveDebugLogs(location);
			}
			MessageDialog.openInformationDialog(shell, Messages.getString("help.download.debug.success.title"), 
					Messages.getString("help.download.debug.success.msg"));
		} catch (CPException e) {
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot download debug file!", null, e));
			MessageDialog.openInformationDialog(shell, Messages.getString("help.download.debug.error.title"), 
					Messages.getString("help.download.debug.error.msg"));
		} finally {
			try {
				conn.getCPConnection().close();
			} catch (Exception err) {
				Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot close connection!", null, err));
			}
			// A missing or disposed original cursor is replaced by the system arrow cursor, which
			// belongs to the display and is not disposed here.
			if(standard==null || standard.isDisposed()) standard=Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW);
			shell.setCursor(standard);
			if(busy!=null && !busy.isDisposed()) {
				busy.dispose();
				busy = null;
			}
		}
	}
	
	/**
	 *  Runs upload/download in the separate thread 
	 */
	private static void runInNewThread(final int code, final ParametersObject paramObj) {
		// The worker runs the method chosen by code. The DOWNLOAD_FROM_FS branch calls a method
		// with an empty body, because the public downloadFromFS is called directly on the caller's
		// thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				switch (code) {
				case IDENTIFY:
					identify(paramObj);
					break;
				case IDENTIFY_SEC:
					identifySec(paramObj);
					break;
				case UPLOAD_TO_BOARD:
					uploadToBoard(paramObj);
					break;
				case UPLOAD_TO_FS:
					uploadToFS(paramObj);
					break;
				case DOWNLOAD_FROM_BOARD:
					downloadFromBoard(paramObj);
					break;
				case DOWNLOAD_FROM_FS:
					downloadFromFS(paramObj);
					break;
				}
			}
		};
		thread.start();
		// block until thread is complete
		while (thread.isAlive()) {
			if (!PlatformUI.getWorkbench().getDisplay().readAndDispatch())
				PlatformUI.getWorkbench().getDisplay().sleep();
		}
	}
	
	/**
	 * @param paramObj
	 */
	private static void identify(ParametersObject paramObj) {
		String ip = paramObj.ip;
		// The thread is renamed only so it is recognizable in thread dumps and logs.
		Thread.currentThread().setName("[Identify] IP:(" + ip + ")");
		CPConnector conn = getConnection(paramObj);

		// did not get a connection
		if (conn == null)
			return;

		// call the identify functionality
		try {
			conn.getCPConnection().getShellManager().identifyPanel();
		} catch (CPException e) {
			Activator.log(IStatus.ERROR, BoardUtil.class.getName()
					+ " identify(): error" + paramObj, e);
		} finally {
			try {
				// Close errors are swallowed so that they cannot hide the outcome of the identify
				// call.
				conn.getCPConnection().close();
			} catch (Exception err) {
			}
		}
	}
	
	/**
	 * 
	 * @param paramObj
	 */
	private static void identifySec(ParametersObject paramObj) {
		String ip = paramObj.ip;
		int sec = paramObj.seconds;
		
		
		Thread.currentThread().setName("[Identify] IP:(" + ip + ") for "+sec+" seconds");
		CPConnector conn = getConnection(paramObj);

		// did not get a connection
		if (conn == null)
			return;

		// call the identify functionality
		try {
			conn.getCPConnection().getShellManager().identifyPanel(sec);
		} catch (CPException e) {
			Activator.log(IStatus.ERROR, BoardUtil.class.getName()
					+ " identify(): error" + paramObj, e);
		} finally {
			try {
				conn.getCPConnection().close();
			} catch (Exception err) {
			}
		}
	}
	/**
	 * @param paramObj
	 */
	private static void uploadToBoard(ParametersObject paramObj) {
		Thread.currentThread().setName("[Upload] send data to board");
		CPConnector conn = getConnection(paramObj);
		// The progress is set after getConnection returns, even when it returned null. Its cancel,
		// incompatible-version and no-connection paths have already closed the dialog.
		ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_BOARD, 10);
		
		// did not get a connection
		if (conn == null)
			return;

		try {
			// do upload
			int result = conn.sendPanelAsZIP(paramObj.panelToUpload);
			// Each UPLOAD_* result has a branch; any other value ends the upload without a message
			// or closing the progress dialog.
			if (result == CPConnector.UPLOAD_OK) {
				ProgressDialog.done();
				MessageHandler.handleMessage(
						MessageHandler.UPLOAD_SUCCESSFUL_MSG, paramObj);
				IPanel panel = paramObj.panelToUpload;
				// if successful set the last configured username and pwd i.e
				// last *known* uname/pwd to be used next time
				panel
						.setProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_USER",
								panel.getProperty("CP-SYS-PREFS.IPP_USER"));
				panel
						.setProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_PWD",
								panel.getProperty("CP-SYS-PREFS.IPP_PWD"));
			} else if (result == CPConnector.UPLOAD_FAILED) {
				ProgressDialog.close();
				MessageHandler.handleMessage(
						MessageHandler.UPLOAD_TO_BOARD_FAILED_ERR, paramObj);
			} else if (result == CPConnector.UPLOAD_FAILED_PANEL_SIZE) {
				ProgressDialog.close();
				MessageHandler.handleMessage(
					MessageHandler.UPLOAD_TO_BOARD_FAILED_ERR_PANEL_SIZE, paramObj);
			} else if (result == CPConnector.UPLOAD_FAILED_PANEL_TYPE) {
				ProgressDialog.close();
				MessageHandler.handleMessage(
						MessageHandler.UPLOAD_TO_BOARD_FAILED_ERR_PANEL_TYPE, paramObj);
			} else if (result == CPConnector.UPLOAD_CONNECTION_TIMEOUT) {
				// A timeout is sent to the catch below as an exception. The catch matches the
				// message text exactly, so both strings must stay equal or timeouts fall into the
				// generic upload error.
				throw new Exception("Connection Timeout");
			}
		} catch (OutOfMemoryError err) {
			ProgressDialog.close();
			MessageHandler.handleMessage(
					MessageHandler.UPLOAD_NO_SPACE_ERR, paramObj);
			Activator.log(IStatus.ERROR, "Error in upload panel", err);
		} catch (Throwable e) {
			if ("Connection Timeout".equals(e.getMessage())) { 
				connectionTimeout(e);
			} else {
				Activator.log(IStatus.ERROR, BoardUtil.class.getName()
						+ " uploadToBoard(): error" + paramObj, e);
				MessageHandler.handleMessage(
						MessageHandler.UPLOAD_TO_BOARD_FAILED_ERR, paramObj);
			}
			ProgressDialog.close();
		} finally {
			try {
				// conn is non-null here, because a null connection returns before the try.
				conn.getCPConnection().close();
			} catch (Exception err) {
			}
		}
	}

	/**
	 * @param paramObj
	 */
	private static void uploadToFS(ParametersObject paramObj) {
		String path = paramObj.uploadPath;
		IPanel panel = paramObj.panelToUpload;
		Thread.currentThread().setName("[UPLOAD] save to file system");

		// For "/home/u/panel" the zip goes to dir "/home/u" with name "panel.cp", and a name
		// already ending in ".cp" is kept. A path with no parent, such as "panel", is used as the
		// directory itself, and writeFullPanelZip gets a null file name.
		File target = new File(path);
		File parent = target.getParentFile();
		File dir = null;
		String fileName = null;

		// if a parent directory is given, write there using the given file name
		if (parent != null) {
			dir = parent;
			fileName = target.getName();

			if (!fileName.endsWith(".cp"))
				fileName = fileName.concat(".cp");
		} else
			dir = target;

		ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_FS, 100);
		IStatus status = CPConnector.writeFullPanelZip(dir, panel, fileName);
		ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_FS, 200);
		// Only OK and ERROR are handled. Any other severity, such as WARNING or CANCEL, leaves the
		// progress dialog open and shows no message.
		if (status.getSeverity() == IStatus.OK) {
			// if successful set the last configured username and pwd i.e
			// last *known* uname/pwd to be used next time
			panel.setProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_USER",
					panel.getProperty("CP-SYS-PREFS.IPP_USER"));
			panel.setProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_PWD",
					panel.getProperty("CP-SYS-PREFS.IPP_PWD"));
			ProgressDialog.done();
			MessageHandler.handleMessage(MessageHandler.UPLOAD_SUCCESSFUL_MSG, paramObj);
		} else if (status.getSeverity() == IStatus.ERROR) {
			ProgressDialog.close();
			MessageHandler.handleMessage(MessageHandler.UPLOAD_TO_FS_FAILED_ERR, paramObj);
		}
	}

	/**
	 * @param paramObj
	 */
	private static void downloadFromBoard(ParametersObject paramObj) {
		// Every failure path here clears operationStatus, so that the public downloadFromBoard
		// skips validation and loading after the worker ends.
		CPConnector conn = null;
		FileOutputStream fos = null;
		File file = null;
		CPConnection cpConnection = null;
		try {
			conn = getConnection(paramObj);
			ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_BOARD, 10);
			
			// did not get a connection
			if (conn == null) {
				operationStatus = false;
				return;
			}

			// call the retrieve functionality
			file = Activator.getTempFile("temp_download.zip");
			// Stored before the export so the caller can find the file. On failure it stays set,
			// but the caller does not read it, because operationStatus is false.
			paramObj.downloadedFromBoardTempFile = file;
			fos = new FileOutputStream(file);
			ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_BOARD, 100);
			conn.getCPConnection().getConifgurationManager().exportProject(fos);
			ProgressDialog.setProgress(ProgressDialog.DOWNLOAD_FROM_BOARD, 200);
			fos.close();
		} catch (Throwable exc) {
			operationStatus = false;
			Activator.log(IStatus.ERROR, BoardUtil.class.getName()
					+ " downloadFromBoard(): error" + paramObj, exc);
			MessageHandler.handleMessage(MessageHandler.DOWNLOAD_FROM_BOARD_FAILED_ERR, paramObj);
			ProgressDialog.close();
			// The partial file is deleted only if the stream was opened.
			if (fos != null) {
				try {
					fos.close();
					file.delete();
				} catch (Exception err) {
				}
			}
		} finally {
			// conn is null when getConnection returned null or threw, so the close is guarded.
			cpConnection = conn != null ? conn.getCPConnection() : null;
			if (cpConnection != null) {
				try {
					cpConnection.close();
				} catch (Exception err) {
				}
			}
		}
	}

	/**
	 * @param paramObj
	 */
	private static void downloadFromFS(ParametersObject paramObj) {
		// Implemented as a separate call
	}

	/**
	 * @param paramObj
	 * @return <code>CPConnector</code>
	 */
	private static CPConnector getConnection(final ParametersObject paramObj) {
		// Tries credentials in order: a fixed default pair, then the panel's last used, last
		// configured and designer-configured pairs, then a login dialog repeated until success or
		// cancel. Without a panel, attempts 1 to 3 yield null credentials and no connection is
		// tried. Example: a panel whose stored passwords are all wrong fails silently on attempts
		// 0 to 3; a wrong password typed in the dialog shows the login error, and the dialog opens
		// again.
		String ip = paramObj.ip;
		IPanel panel = paramObj.panelToUpload;
		CPConnector conn = null;
		int attempt = 0;
		boolean wasLoginDialogShown = false;
		String user=null;
		String pass=null;
		
		// The loop ends only on a connection or on one of the null returns, which are cancel,
		// incompatible version and no connection.
		while (conn == null) {
			// reset to null if user hits cancel/escape/error
			user = null;
			pass = null;

			switch (attempt) {
			// first try admin/admin
			case 0:
				user = "admin";
				pass = "admin";
				break;
			// secondly try last used user/pass
			case 1:
				if (panel != null) {
					user = (String) panel.getProperty("CP-SYS-PREFS.IPP_LAST_USER");
					pass = (String) panel.getProperty("CP-SYS-PREFS.IPP_LAST_PWD");
				}
				break;
			// third try last *known* user/pass
			case 2:
				if (panel != null) {
					user = (String) panel.getProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_USER");
					pass = (String) panel.getProperty("CP-SYS-PREFS.IPP_LAST_CONFIGURED_PWD");
				}
				break;
			// fourth user/pass panel is configured with in the designer
			case 3:
				if (panel != null) {
					user = (String) panel.getProperty("CP-SYS-PREFS.IPP_USER");
					pass = (String) panel.getProperty("CP-SYS-PREFS.IPP_PWD");
				}
				break;
			default:
				// if user/pass still could not be determined, then go ahead and
				// show a login dialog for new user/pass
				LoginDialog loginDialog = new LoginDialog(PlatformUI
						.getWorkbench().getWorkbenchWindows()[0].getShell(), ip);
				String[] info = loginDialog.open();
				wasLoginDialogShown = true;
				if (info == null) {
					// User selected cancel/escape
					ProgressDialog.close();
					return null;
				}
				user = info[0];
				pass = info[1];
			}
			// Once attempt reaches 4 it keeps landing in the default branch, so every further pass
			// asks the user.
			attempt++;

			try {
				// if user or password specified
				if (user != null && pass != null) {
					// A pair where only one value is set is skipped, the same as a missing pair.
					conn = CPConnector.getConnection(ip, CPConnector.REMOTE_PORT, user, pass);
					
					// connection was successful store pwd/uname values
					if (panel != null) {
						panel.setProperty("CP-SYS-PREFS.IPP_LAST_USER", user);
						panel.setProperty("CP-SYS-PREFS.IPP_LAST_PWD", pass);
					}
				}
			} catch (CPException e) {
				// INCOMPATIBLE_VERSION and NO_CONNECTION end the loop at once. LOGIN_FAILED moves on to
				// the next credential source. Any other code also loops again with the next attempt, without a
				// message.
				switch (e.getErrorCode()) {
				case CPException.INCOMPATIBLE_VERSION:
					ProgressDialog.close();
					MessageHandler.handleMessage(MessageHandler.UPLOAD_TO_BOARD_FAILED_INCOMPAT_VER, paramObj);
					// do not retry, just exit
					return null;
				case CPException.LOGIN_FAILED:
					// notify user only if he typed incorrect password
					if (wasLoginDialogShown)
						MessageHandler.handleMessage(MessageHandler.LOGIN_TO_BOARD_FAILED_ERR, paramObj);
					// retry with the next credentials
					break;
				case CPException.NO_CONNECTION:
					ProgressDialog.close();
					MessageHandler.handleMessage(MessageHandler.NO_CONNECTION_TO_BOARD_ERR,	paramObj);
					// do not retry, just exit
					return null;
				}
			}
		}
		return conn;
	}

	/**
	 * The archive is placed beside the directory and named after it. For targetDir "/tmp/proj" and
	 * extension ".zip" it is "/tmp/proj.zip". Entries are relative to targetDir. The stream is
	 * closed even if packing fails, but a partial file stays on disk.
	 */
	public static File createZipFile(File targetDir, String extension) throws IOException {
		File file = new File(targetDir.getParentFile(), targetDir.getName() + extension);
		ZipOutputStream os = new ZipOutputStream(new FileOutputStream(file));
		
		try{
			addDirToZip(os, targetDir, targetDir.getPath());
		}
		finally{
			os.close();
		}
		return file;
	}
	
	/**
	 * Recurses into subdirectories while initDir stays the root path, so that each entry name is
	 * relative to that root. The +1 removes the separator after the root: root "/a/b" and file
	 * "/a/b/c/d.xml" give "c/d.xml". Directories get no entries of their own, so empty ones are
	 * left out. targetDir must be an existing directory, since listFiles returns null for anything
	 * else.
	 */
	public static void addDirToZip(ZipOutputStream os, File targetDir, String initDir) throws IOException {
	    
		for (File zipFile : targetDir.listFiles()) {
			
			if(!zipFile.isDirectory()) {
				String relativePath = zipFile.getPath().substring(initDir.length()+1);
				ZipEntry config = new ZipEntry(convertToUnixPath(relativePath));
				os.putNextEntry(config);
				FileInputStream configStream = new FileInputStream(zipFile);
				try{
					copy(configStream, os);
					os.closeEntry();
					os.flush();
				}
				finally{
					configStream.close();
				}
			} else if (zipFile.isDirectory()) {
				addDirToZip(os, zipFile, initDir);
			}
		}
	}
	
	public static void copy(InputStream in, OutputStream os) throws IOException {
		// Copies in 1024-byte chunks until end of stream. Neither stream is closed here; the
		// caller owns both.
		byte[] buff = new byte[1024];
		int size = -1;

		while((size = in.read(buff)) != -1) os.write(buff, 0, size);
	}
	
	/**
	 * Zip entry names use '/' separators, so a Windows relative path such as "c\d.xml" becomes
	 * "c/d.xml". Other paths pass through unchanged.
	 */
	public static String convertToUnixPath(String path){
		StringBuilder sb = new StringBuilder(path);
		
		for(int i=sb.length()-1; i >= 0; i--){
			if(sb.charAt(i) == '\\') sb.setCharAt(i, '/');
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses the same localized text for the log entry and the dialog.
	 */
	private static void connectionTimeout(Throwable e){
		String title = Messages.getString("connection.timeout.title");
		String msg = Messages.getString("connection.timeout.msg");
		Activator.log(IStatus.ERROR, msg, e);
		MessageHandler.openInformationDialog(title, msg);
	}
}
