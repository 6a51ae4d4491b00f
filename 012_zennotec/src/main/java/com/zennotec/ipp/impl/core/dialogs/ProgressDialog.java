/*
 * Shows a single application-modal progress window through static state shared by every caller, so
 * only one operation is tracked at a time. The constructor records an operation id and task name
 * and opens the window. setProgress then moves the bar only for that id, and done or close tear
 * the window down and reset the limit. Every public call becomes a message code that handleMsg
 * runs on the display thread, directly or through syncExec, so background jobs can report
 * progress. setMax and setTaskName may be called before the window opens, and their values are
 * used when it is built.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/*
 *
 * This class is utilized to open a progress dialog to show operation progress.
 * The constructor takes the id of the running operation. This id should be
 * used when setting progress.
 *
 * The setProgress should be called to show progress.
 *
 */
public class ProgressDialog {

	public static final int OPEN = 1;
	public static final int CREATE_NEW = 2;
	public static final int IMPORT_TT = 3;
	public static final int UPLOAD_TO_BOARD = 4;
	public static final int DOWNLOAD_FROM_BOARD = 5;
	public static final int PREVIEW = 6;
	public static final int SAVE = 7;
	public static final int IMPORT_GA = 8;
	public static final int EXPORT_GA = 9;
	public static final int UPLOAD_TO_FS = 10;
	public static final int DOWNLOAD_FROM_FS = 11;
	public static final int CHANGE_LANGUAGE = 12;

	/**
	 * Private message codes dispatched by messageSwitcher; they only need to be distinct from one
	 * another.
	 */
	private final static int SHOW_PROGRESSBAR_MSG = 0;
	private final static int DONE_MSG = 2;
	private final static int CLOSE_MSG = 3;
	private final static int SET_NEW_TASK_NAME_MSG = 4;

	private final static int SET_PROGRESS = 6;
	private final static int SET_MAX = 7;

	private static Shell shell = null;
	private static int width = 300;
	private static int height = 50;

	private static Label label = null;
	private static Label subtaskLabel = null;
	private static ProgressBar progressBar;
	private static int default_max = 100;
	private static int max = default_max; // set the default to 100

	/**
	 * True from the moment the window is shown until done or close; it guards the update handlers,
	 * so those calls are ignored while no window is open.
	 */
	private static boolean monitoring = false;
	private static String taskname = null;

	private static String subTaskname = null;
	private static int current_progress = 0;

	private static int operation_id = 0;

	/**
	 * The operation_id passed to this constructor needs to be used when
	 * setting application progress
	 */
	public ProgressDialog(int operation_id, String taskName) {
		// A null task name leaves the window unopened and the previous operation id in place; the
		// problem is only logged.
		if (taskName == null) {
			Activator
					.log(IStatus.ERROR, this.getClass().getName()
							+ " task name can not be null", null); //$NON-NLS-1$
			return;
		}

		ProgressDialog.operation_id = operation_id;
		taskname = taskName;

		handleMsg(SHOW_PROGRESSBAR_MSG);
	}

	public static void setMax(int max) {
		ProgressDialog.max = max;
		handleMsg(SET_MAX);
	}

	public static void setProgress(int operation_id, int progress) {
		// Progress from any other operation id is dropped, so one job cannot move the bar of
		// another.
		if (monitoring && ProgressDialog.operation_id == operation_id) {
			current_progress = progress;
			handleMsg(SET_PROGRESS);
		}
	}

	public static void done() {
		handleMsg(DONE_MSG);
	}

	public static void close() {
		handleMsg(CLOSE_MSG);
	}

	public static void setTaskName(String taskName) {
		if (taskName == null) {
			Activator.log(IStatus.ERROR, ProgressDialog.class.getName()
					+ " task name can not be null", null); //$NON-NLS-1$

			return;
		}
		subTaskname = taskName;
		handleMsg(SET_NEW_TASK_NAME_MSG);
	}

	public static int getProgress() {
		return current_progress;
	}

	/**
	 * Handles the message on the UI thread
	 */
	private static void handleMsg(final int msg) {
		// On the display thread the handler runs at once; from any other thread syncExec blocks
		// the caller until the UI has applied the change.
		if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay()
				.getThread()) {
			messageSwitcher(msg);
		} else {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					messageSwitcher(msg);
				}
			});
		}
	}

	private static void messageSwitcher(int event) {
		switch (event) {
		case SHOW_PROGRESSBAR_MSG:
			showProgressBarMsgHandler();
			break;
		case DONE_MSG:
			doneMsgHandler();
			break;
		case CLOSE_MSG:
			closeMsgHandler();
			break;
		case SET_NEW_TASK_NAME_MSG:
			setNewTaskNameMsgHandler();
			break;
		case SET_PROGRESS:
			setProgressHandler();
			break;
		case SET_MAX:
			setMaxHandler(max);
			break;
		default:
			break;
		}
	}

	private static void setProgressHandler() {
		// Display.update forces pending paints right away instead of waiting for the event loop,
		// so the bar is redrawn at this call.
		if (monitoring && !progressBar.isDisposed()) {
			progressBar.setSelection(current_progress);
			PlatformUI.getWorkbench().getDisplay().update();

		}
	}

	private static void setMaxHandler(int new_max) {
		if (monitoring && !progressBar.isDisposed()) {
			progressBar.setMaximum(new_max);
		}
	}

	private static void showProgressBarMsgHandler() {
		// A second show while a window is already open is ignored, so the first window is kept.
		if(monitoring)
			return;

		Shell s = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();

		shell = new Shell(s, SWT.APPLICATION_MODAL | SWT.RESIZE);

		shell.setBackground(ColorHolder.emptyColor);

		// Vetoing the Escape traversal keeps the user from closing the modal window with Escape
		// before the operation ends.
		shell.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = false;
				}
			}
		});

		Rectangle rect = s.getBounds();

		// Centers on the first workbench window: for bounds (0, 0, 1000, 800) the window goes to x
		// = 500 - 150 = 350 and y = 400 - 25 = 375.
		int x = rect.x + rect.width / 2 - width / 2;
		int y = rect.y + rect.height / 2 - height / 2;

		shell.setBounds(x, y, width, height);

		GridLayout grid = new GridLayout();
		grid.numColumns = 1;
		shell.setLayout(grid);

		label = new Label(shell, SWT.NONE);

		label.setText(taskname);
		label.setBackground(ColorHolder.emptyColor);

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.BORDER);
		progressBar.setBackground(ColorHolder.emptyColor);
		progressBar.setSelection(0);
		progressBar.setForeground(ColorHolder.expandItemHeaderColor);
		progressBar.setMaximum(max);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);

		progressBar.setLayoutData(data);

		subtaskLabel = new Label(shell, SWT.NONE);

		// A subtask name set beforehand adds a third line, so the height grows by 14 to 64.
		if (subTaskname != null) {
			subtaskLabel.setText(subTaskname);
			shell.setSize(width, height + 14);
		}

		subtaskLabel.setBackground(ColorHolder.emptyColor);

		// Set only after all widgets exist, because the update handlers use progressBar and
		// subtaskLabel once this is true.
		monitoring = true;

		shell.open();

		PlatformUI.getWorkbench().getDisplay().update();
	}

	private static void doneMsgHandler() {
		if (shell != null && !shell.isDisposed()) {
			monitoring = false;
			// Fills the bar before disposing, then resets max, progress and id so the next
			// operation starts at 0 of 100.
			progressBar.setSelection(max);
			shell.dispose();
			shell = null;
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()
					.forceActive();
			GuiUtil.setCursor(SWT.CURSOR_ARROW);
			max = default_max;
			current_progress = 0;
			operation_id = 0;
		}
	}

	private static void closeMsgHandler() {
		// Unlike done, close keeps current_progress and operation_id and does not activate the
		// workbench window; only max is reset.
		if (shell != null && !shell.isDisposed()) {
			monitoring = false;
			shell.dispose();
			shell = null;
			GuiUtil.setCursor(SWT.CURSOR_ARROW);
			max = default_max;
		}
	}

	private static void setNewTaskNameMsgHandler() {
		// Resizing to a height of 64 and laying out again makes room for the subtask line if it
		// was not shown when the window opened.
		if (monitoring && subtaskLabel != null && !subtaskLabel.isDisposed()) {
			subtaskLabel.setText(subTaskname);
			shell.setSize(width, height + 14);
			shell.layout(true, true);
			shell.update();
		}
	}
}
