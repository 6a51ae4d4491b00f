/*
 * Shows a modal login prompt centred on the parent shell and returns the entered user name and
 * password. open() builds the dialog on the display thread, calling init() directly or through
 * syncExec, and init() runs its own event loop until the shell is disposed. Because of that,
 * open() returns only after the user has pressed OK or Cancel or closed the window. OK stores both
 * field values before disposing the shell. The label names the target IP and, when a board with
 * that IP is known, adds that board's description.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.BoardStorageService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class LoginDialog implements SelectionListener, DisposeListener {

	private final int OK_PRESSED = 1;
	private Button cancel;
	private Shell shell;
	private int width = 300;
	private int height = 111;
	private String targetIP = null; // target selection

	/**
	 * Stays 0 unless okPressed runs, so Cancel and closing the window both make open() return
	 * null.
	 */
	private int result = 0; // dialog result
	private Text userText; // login
	private Text passText; // password
	private Shell parent;
	/**
	 * Copied out of the Text widgets in okPressed, because the widgets are disposed once the shell
	 * closes.
	 */
	private String passValue, userValue;
	private Button ok;

	public LoginDialog(Shell parent, String targetIP) {
		this.parent = parent;
		this.targetIP = targetIP;
	}
	
	public void widgetDefaultSelected(SelectionEvent arg0) {
		
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
	
		if (src == cancel)
			cancelPressed();
		if (src == ok)
			okPressed();
	}

	public String[] open() {
		// Widgets may only be created on the display thread; syncExec blocks the calling thread
		// until init() and its event loop finish.
		if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
			init();
		} else {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					init();
				}
			});
		}

		// The result is either null or a two-element array of user name then password.
		if (result != OK_PRESSED) {
			return null;
		} else {
			return new String[] { userValue, passValue };
		}

	}

	private void init() {
		shell = new Shell(parent, SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.addDisposeListener(this);

		Rectangle rect = parent.getBounds();

		// Centres the dialog; for example, a parent at x=100 with width 800 gives x = 100 + 400 -
		// 150 = 350.
		int x = rect.x + rect.width / 2 - width / 2;
		int y = rect.y + rect.height / 2 - height / 2;

		shell.setBounds(x, y, width, height);

		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		shell.setLayout(gl);

		// target description
		Label label = new Label(shell, SWT.NONE);
		String s1 = Messages.getString("login.to") + " ";
		// If no board is found for the IP, the label shows only the IP, with no second line.
		BJEBoard board = BoardStorageService.getBoardByIP(targetIP);
		if (board != null) {
			s1 += targetIP + "\n";
			s1 += Messages.getString("name.of.board")+ " " + board.DESCRIPTION_TEXT;
		} else
			s1 += targetIP;
		label.setText((s1));
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		// login and password fields
		Label user = new Label(shell, SWT.NONE);
		user.setText(Messages.getString("login.username") + " ");

		userText = new Text(shell, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		userText.setLayoutData(gd);

		Label pass = new Label(shell, SWT.NONE);
		pass.setText(Messages.getString("login.password") + " ");

		passText = new Text(shell, SWT.BORDER);
		// Hides the typed password behind asterisks.
		passText.setEchoChar('*');
		passText.setLayoutData(gd);

		ok = new Button(shell, SWT.NONE);
		ok.addSelectionListener(this);
		ok.setText(Messages.getString("login.loginbtn"));

		cancel = new Button(shell, SWT.NONE);
		cancel.addSelectionListener(this);
		cancel.setText(Messages.getString("project.upload.cancel"));

		shell.open();
		// Local event loop that dispatches events and sleeps when none are waiting. The second
		// isDisposed check stops the loop from touching the display after an event has closed the
		// shell.
		while (!shell.isDisposed()) {
			shell.getDisplay().readAndDispatch();
			if (!shell.isDisposed())
				if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}

	private void okPressed() {
		// The field values are read before dispose, because a disposed Text can no longer be
		// queried.
		this.result = OK_PRESSED;
		this.userValue = userText.getText();
		this.passValue = passText.getText();
		shell.dispose();
	}

	private void cancelPressed() {
		// Cancel only closes the shell, and result stays at its initial value.
		shell.dispose();
	}	
	
	public void widgetDisposed(DisposeEvent e) {
		
	}
}
