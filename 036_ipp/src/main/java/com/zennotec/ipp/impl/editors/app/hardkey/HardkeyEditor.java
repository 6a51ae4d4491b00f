/*
 * Builds and runs a modal SWT dialog for assigning hardkeys. The left side is a bordered library
 * column with an actions view inside an expand bar. The right side is a white workspace with a
 * title, a help button, column headings and a scrolled list of three HardkeyElement rows, and
 * Cancel, Apply and OK buttons sit underneath. open() builds every widget and then blocks in its
 * own event loop until the shell is disposed; only after that does it detach the actions view's
 * metadata listeners and release the shared colors. The constructor must run before open(),
 * because open() relies on the colors the constructor creates.
 */
package com.zennotec.ipp.impl.editors.app.hardkey;

import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.library.actions.ActionsViewComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class HardkeyEditor {

    /**
     * Read once when the class loads, then used both as the expand bar's header text and as the
     * title under which the actions control is registered.
     */
    private static String ACTIONS_TITLE = Messages.getString("editors.ActionsTitle");

	/**
	 * Owner of the dialog shell; its display also supplies the colors and runs the event loop.
	 */
	private Shell parent;
	/**
	 * Kept as a field so the teardown after the event loop can reach it; it stays null until
	 * open() builds it.
	 */
	private ActionsViewComposite actionsComposite = null;
	
	/**
	 * Colors are static, so every instance shares them. They are created by a constructor call
	 * when none exist, using that parent's display, and released when the dialog closes.
	 */
	private static Color white;
	private static Color outlineColor;
	private static Color titleColor;
	private static Color backgroundOne;
	private static Color backgroundTwo;
	private static Color tableHeaderColor;
	
	/**
	 * Colors are created only when white is null. open() sets white back to null on close, so the
	 * next editor built after a dialog closes recreates the colors that were just disposed.
	 */
	public HardkeyEditor(Shell parent) {
		this.parent = parent;
		if (white == null) {
			white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			outlineColor = new Color(parent.getDisplay(),127,157,185);
			titleColor = new Color(parent.getDisplay(),18,100,151);
			backgroundOne = new Color(parent.getDisplay(),175,207,251);
			backgroundTwo = new Color(parent.getDisplay(),218,233,254);
			tableHeaderColor = new Color(parent.getDisplay(),70,77,80);
		}
	}
	
	public void open() {
		// The parent makes this a child shell of the caller's window, and DIALOG_TRIM gives it a
		// title bar and close box.
		final Shell shell = new Shell (parent,SWT.DIALOG_TRIM);
		shell.setSize(888,720);
		shell.setText(Messages.getString("editors.hardkey.titleBarName"));
		shell.setBackground(outlineColor);
		// Four columns: the library area takes one and the workspace spans three, and the bottom
		// row holds Cancel spanning two, then Apply, then OK. With 1-pixel spacing and margins,
		// the outline background shows through as thin borders between areas.
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 0;
		layout.marginTop = 1;
		layout.marginBottom = 22;
		layout.marginWidth = 1;
		shell.setLayout(layout);
		
		Composite libraryArea = new Composite(shell,SWT.BORDER);
		GridData libraryData = new GridData(269,623);
		libraryArea.setLayoutData(libraryData);
	    GridLayout gridLayout = new GridLayout();
	    gridLayout.horizontalSpacing = 0;
	    gridLayout.marginWidth = 0;
	    gridLayout.marginWidth = 0;
	    gridLayout.verticalSpacing = 0;
	    libraryArea.setLayout(gridLayout);

	    // The actions view is created inside the expand bar's control composite, gets its layout
	    // data, and only then is registered as the bar's titled control.
	    IPExpandBar bar = new IPExpandBar(libraryArea, SWT.V_SCROLL);
		bar.createHeaderComposite(ACTIONS_TITLE, true, false);
		bar.setLayoutData(new GridData(GridData.FILL_BOTH));
		bar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
		actionsComposite = new ActionsViewComposite(false, bar.getControlComposite(), false);
	    GridData gridData = new GridData(GridData.FILL_BOTH);
	    gridData.horizontalIndent = 0;
	    gridData.verticalIndent = 0;
	    actionsComposite.getControl().setLayoutData(gridData);
	    bar.addTitleControl(ACTIONS_TITLE, actionsComposite.getControl());
		
		Composite workspace = new Composite(shell,SWT.BORDER);
		workspace.setBackground(white);
		GridData workspaceData = new GridData(600,623);
		workspaceData.horizontalSpan = 3;
		workspace.setLayoutData(workspaceData);
		// Ten columns: the heading row fills nine cells (Key, separator, Mode, separator, Page,
		// separator, Function, separator, Show), and the title row uses the same nine plus one
		// cell for the help button.
		GridLayout workspaceLayout = new GridLayout();
		workspaceLayout.numColumns = 10;
		workspaceLayout.horizontalSpacing = 3;
		workspaceLayout.verticalSpacing = 0;
		workspaceLayout.marginRight = 5;
		workspaceLayout.marginTop = 5;
		workspaceLayout.marginLeft = 13;
		workspace.setLayout(workspaceLayout);
		
		Label title = new Label(workspace,SWT.NONE);
		title.setText(Messages.getString("editors.hardkey.module"));
		title.setFont(FontsHolder.HEADINGS_FONT);
		title.setForeground(titleColor);
		title.setBackground(white);
		GridData titleData = new GridData(552,26);
		titleData.verticalIndent = 16;
		// Spanning nine leaves exactly the tenth column for the help button on the same row.
		titleData.horizontalSpan = 9;
		title.setLayoutData(titleData);
		
		Button helpButton = new Button(workspace,SWT.PUSH);
		GridData helpData = new GridData(16,16);
		helpData.horizontalAlignment = GridData.END;
		helpData.verticalAlignment = SWT.BEGINNING;
		helpData.horizontalIndent = 6;
		helpButton.setText(Messages.getString("editors.hardkey.helpButton"));
		helpButton.setFont(FontsHolder.BOLD_8_FONT);
		helpButton.setLayoutData(helpData);
		
		helpButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// Opens the help topic registered under this id.
				HelpUtil.openHelp("modal_hardkey");
			}
		});

		Label keyLabel = new Label(workspace,SWT.NONE);
		keyLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		keyLabel.setText(Messages.getString("editors.hardkey.key"));
		keyLabel.setBackground(white);
		keyLabel.setForeground(tableHeaderColor);
		GridData keyLabelGridData = new GridData(28,19);
		keyLabelGridData.verticalIndent = 47;
		keyLabelGridData.horizontalIndent = 1;
		keyLabel.setLayoutData(keyLabelGridData);

		// One GridData is shared by all four heading separators, so editing it moves every
		// separator at once.
		GridData sepData = new GridData();
		sepData.horizontalIndent = 8;
		sepData.heightHint = 19;
		sepData.verticalIndent = 47;
		Label sep1 = new Label(workspace,SWT.SEPARATOR|SWT.VERTICAL);
		sep1.setLayoutData(sepData);
		
		Label modeLabel = new Label(workspace,SWT.NONE);
		modeLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		modeLabel.setText(Messages.getString("editors.hardkey.mode"));
		modeLabel.setBackground(white);
		modeLabel.setForeground(tableHeaderColor);
		GridData modeLabelGridData = new GridData(86,19);
		modeLabelGridData.verticalIndent = 47;
		modeLabelGridData.horizontalIndent = 5;
		modeLabel.setLayoutData(modeLabelGridData);

		Label sep2 = new Label(workspace,SWT.SEPARATOR|SWT.VERTICAL);
		sep2.setLayoutData(sepData);
		
		Label pageLabel = new Label(workspace,SWT.NONE);
		pageLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		pageLabel.setText(Messages.getString("editors.hardkey.page"));
		pageLabel.setBackground(white);
		pageLabel.setForeground(tableHeaderColor);
		GridData pageLabelGridData = new GridData(170,19);
		pageLabelGridData.verticalIndent = 47;
		pageLabelGridData.horizontalIndent = 5;
		pageLabel.setLayoutData(pageLabelGridData);

		Label sep3 = new Label(workspace,SWT.SEPARATOR|SWT.VERTICAL);
		sep3.setLayoutData(sepData);
		
		Label functionLabel = new Label(workspace,SWT.NONE);
		functionLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		functionLabel.setText(Messages.getString("editors.hardkey.function"));
		functionLabel.setBackground(white);
		functionLabel.setForeground(tableHeaderColor);
		GridData functionLabelGridData = new GridData(110,19);
		functionLabelGridData.verticalIndent = 47;
		functionLabelGridData.horizontalIndent = 5;
		functionLabel.setLayoutData(functionLabelGridData);
		
		Label sep4 = new Label(workspace,SWT.SEPARATOR|SWT.VERTICAL);
		sep4.setLayoutData(sepData);
		
		Label showLabel = new Label(workspace,SWT.NONE);
		showLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		showLabel.setText(Messages.getString("editors.hardkey.showPage"));
		showLabel.setBackground(white);
		showLabel.setForeground(tableHeaderColor);
		GridData showLabelGridData = new GridData(77,19);
		showLabelGridData.verticalIndent = 47;
		showLabel.setLayoutData(showLabelGridData);
		
		Label line = new Label(workspace,SWT.HORIZONTAL|SWT.SEPARATOR);
		
		GridData lineData = new GridData();
		// Spans the same nine heading columns, ruling a line under the headings; the tenth cell of
		// this row stays empty.
		lineData.horizontalSpan = 9;
		lineData.widthHint = 552;
		line.setLayoutData(lineData);
		
		// A fixed 536x497 viewport that scrolls vertically only, spanning the nine heading
		// columns.
		ScrolledComposite tableScroll = new ScrolledComposite(workspace,SWT.V_SCROLL);
		GridData tableScrollData = new GridData(536,497);
		tableScrollData.horizontalSpan = 9;
		tableScroll.setBackground(white);
		tableScroll.setLayoutData(tableScrollData);
		
		Composite table = new Composite(tableScroll,SWT.NONE);
		table.setBackground(white);
		GridLayout tableLayout = new GridLayout();
		// A single column with no spacing stacks the row composites directly on top of each other.
		tableLayout.numColumns = 1;
		tableLayout.marginHeight = 0;
		tableLayout.marginWidth = 0;
		tableLayout.horizontalSpacing = 0;
		tableLayout.verticalSpacing = 0;
		table.setLayout(tableLayout);
		tableScroll.setContent(table);
		
		// Rows alternate backgroundOne, backgroundTwo, backgroundOne; only the first gets a
		// 5-pixel top indent, which separates it from the heading line.
		Composite elem1 = new Composite(table,SWT.NONE);
		GridData elem1Data = new GridData(552,32);
		elem1Data.verticalIndent = 5;
		elem1.setLayoutData(elem1Data);
		
		// Each HardkeyElement takes its number from a static counter, so these rows show 1, 2, 3
		// on the first open. Nothing here resets the counter, so a second open shows 4, 5, 6.
		HardkeyElement he1 = new HardkeyElement(elem1,backgroundOne);
		he1.create();
		
		Composite elem2 = new Composite(table,SWT.NONE);
		GridData elem2Data = new GridData(552,32);
		elem2.setLayoutData(elem2Data);
		
		HardkeyElement he2 = new HardkeyElement(elem2,backgroundTwo);
		he2.create();

		Composite elem3 = new Composite(table,SWT.NONE);
		GridData elem3Data = new GridData(552,32);
		elem3.setLayoutData(elem3Data);
		
		HardkeyElement he3 = new HardkeyElement(elem3,backgroundOne);
		he3.create();
		
		// ScrolledComposite does not size its content itself; without this the table keeps a zero
		// size and nothing shows in the viewport.
		table.setSize(table.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		Button cancelButton = new Button(shell,SWT.PUSH);
		cancelButton.setText(Messages.getString("editors.cancelButton"));
		GridData cancelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		cancelData.horizontalSpan = 2;
		cancelData.heightHint = 20;
		cancelData.widthHint = 80;
		cancelData.verticalIndent = 15;
		// Span two plus a 566-pixel indent pushes Cancel across the library column, so the three
		// buttons line up under the workspace's right side.
		cancelData.horizontalIndent = 566;
		cancelButton.setLayoutData(cancelData);
		
		// Apply and OK share this one GridData, so both get the same size and spacing.
		GridData buttonData = new GridData();
		buttonData.heightHint = 20;
		buttonData.widthHint = 80;
		buttonData.verticalIndent = 15;
		buttonData.horizontalIndent = 24;
		
		Button applyButton = new Button(shell,SWT.PUSH);
		applyButton.setText(Messages.getString("editors.applyButton"));
		applyButton.setLayoutData(buttonData);
		
		Button okButton = new Button(shell,SWT.PUSH);
		okButton.setText(Messages.getString("editors.okButton"));
		okButton.setLayoutData(buttonData);

		// open() does not return until the user closes the shell; the cleanup below therefore runs
		// only once the dialog is gone.
		shell.open ();
		Display display = parent.getDisplay ();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) 
				display.sleep ();
		}
		if (actionsComposite != null) {
			actionsComposite.removeMetaDataListeners();
		}
		// white is a display system color, so it is only cleared, not disposed; clearing it is
		// what triggers recreation in the next constructor. The other colors were made with new
		// Color and must be disposed to free their OS resources.
		white = null;
		outlineColor.dispose();
		titleColor.dispose();
		backgroundOne.dispose();
		backgroundTwo.dispose();
		tableHeaderColor.dispose();
	}
	
	/**
	 * testing main
	 */
	public static void main (String [] args) {
		// Uses its own display and a never-opened parent shell to show the dialog standalone, and
		// disposes the display once open() returns.
		Display display = new Display ();
		Shell parent = new Shell (display, SWT.NONE);
		HardkeyEditor he = new HardkeyEditor(parent);
		he.open();
		display.dispose ();
	}
}
