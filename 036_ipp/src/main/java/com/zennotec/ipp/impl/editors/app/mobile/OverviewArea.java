/*
 * Builds a scrollable side panel that lists a general-settings entry and one read-only StyledText
 * row for each mobile set the editor holds, with a toolbar of new and delete buttons below it.
 * Mouse clicks and Enter keystrokes on a row go through openOverview, which tells the editor to
 * show either the general settings or the overview for the set at that row's index. The rows in
 * sets are kept in the same order as the editor's mobile sets, so a position in the list is also
 * the index passed to the editor's add, delete and open calls. Highlighting is shared state in
 * prevSelectedLabel, which both setPrevSelected and focusGained update.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The panel registers itself as the listener for every row, both toolbar buttons and the scrolled
 * composite, so each handler checks the event source before acting.
 */
public class OverviewArea extends DefaultExpandComposite implements
		ControlListener, MouseListener, SelectionListener, FocusListener,
		TraverseListener {

	private Composite overviewComposite;

	private ScrolledComposite scrolledComp;

	/**
	 * Set rows in editor order; position i here is used as set index i in calls to the editor.
	 */
	private Vector<CLabel> sets = new Vector<CLabel>();

	private MobileEditor editor;

	private ToolBarView toolbarView;

	private Button newButton;
	private Button deleteButton;
	/**
	 * Index into sets of the most recently opened set; it stays 0 until openOverview changes it.
	 */
	private int activeMobileSet = 0;
	/**
	 * Row currently drawn inverted; deleteAction also takes it as the row to remove.
	 */
	private StyledText prevSelectedLabel;
	/**
	 * Row last opened; keyTraversed skips reopening it, and openOverview reads its text to choose
	 * doRefresh.
	 */
	private StyledText lastOpenedOverview;
	private org.eclipse.swt.graphics.Cursor cursor;

	private StyledText genSettingsLabel;

	public OverviewArea(Composite parent, MobileEditor editor) {
		super(parent);
		this.editor = editor;
		// Created before initGUI because createCLabel puts this cursor on every row.
		this.cursor = new org.eclipse.swt.graphics.Cursor(editor.getDisplay(),
				SWT.CURSOR_ARROW);
		
		initGUI();
	}

	private void initGUI() {
		scrolledComp = new ScrolledComposite(expandComposite, SWT.V_SCROLL
				| SWT.H_SCROLL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		scrolledComp.setLayout(layout);
		scrolledComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		overviewComposite = new Composite(scrolledComp, SWT.NONE);

		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);

		GridData gd = new GridData();
		gd.horizontalIndent = 10;
		gd.verticalIndent = 2;
		gd.widthHint = 260;
		genSettingsLabel = createCLabel(overviewComposite, Messages.getString("editors.mobile.settings"), gd);

		int setCount = editor.getMobileSetsCount();
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		for (int i = 0; i < setCount; i++) {
			// Row text is the prefix, the 1-based position and the set name, so a third set named
			// "Fast" reads prefix + " 3 Fast".
			CLabel mobileSet = createCLabel(overviewComposite, MobileSet.MOBILE_SET_NAME_PREFIX + " " + (i+1) + " " + editor.getMobileSet(i).getName(), gd);
			sets.addElement(mobileSet);
		}
		scrolledComp.setContent(overviewComposite);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		// Resizes reach controlResized, which keeps the scroll page increments equal to the
		// visible area.
		scrolledComp.addControlListener(this);

		Point size = expandComposite.getParent().getSize();
		Composite toolbarComposite = new Composite(expandComposite, SWT.NONE);
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns = 1;
		toolbarLayout.marginHeight = 0;
		toolbarLayout.marginWidth = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarComposite.setLayout(toolbarLayout);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The toolbar's first width comes from the parent's size at construction time.
		toolbarComposite.setSize(size.x, footBarHeight);
		toolbarView = new ToolBarView(toolbarComposite);
		newButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_new_def.png", null));
		deleteButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_delete_def.png", null));

		newButton.addSelectionListener(this);
		deleteButton.addSelectionListener(this);
		
		// Runs after every row exists so the minimum size, and with it the scroll range, covers
		// all rows.
		updateScrolledComposite();
	}

	/**
	 * Needs at least one set, because sets.get(0) throws on an empty list; marking the first row
	 * as last opened stops Enter from reopening it.
	 */
	public void setInitTab() {
		setPrevSelected(sets.get(0));
		editor.setMobileSet();
		lastOpenedOverview=sets.get(0);
		setDeleteEnabled(sets.size() > 1);
	}

	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Paging moves by one full viewport, for example by 300 pixels when the client area is 300
	 * pixels high.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				verticalBar.setPageIncrement(clientArea.height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(clientArea.width);
			}
		}
	}

	/**
	 * Index -1 tells openOverview to find the set's index from the label itself.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openOverview(label, -1);
		}
	}

	public void mouseDown(MouseEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openOverview(label, -1);
		}
	}

	/**
	 * Two call modes: a label with index -1 resolves the index by identity search in sets, and a
	 * null label with a valid index looks up the row instead.
	 */
	private void openOverview(StyledText label, int index) {	
		if(label == genSettingsLabel){			
			editor.openGeneralSettings();
		}else{		
			if(label!=null){
				for (int i = 0; i < sets.size(); i++) {
					StyledText mobileSet = sets.elementAt(i);
					if (label == mobileSet) {
						index=i;
						break;
					}
				}
			}else{
				label = sets.get(index);
			}					
			activeMobileSet = index;
			// doRefresh is true when the previously opened row was disposed or its text starts
			// with the set prefix, as every set row's text does.
			boolean doRefresh = lastOpenedOverview.isDisposed() ||
							(lastOpenedOverview!= null && lastOpenedOverview.getText().startsWith(MobileSet.MOBILE_SET_NAME_PREFIX));
			editor.openMobileSetOverview(doRefresh, index);
		}
		// Recorded in both branches, so opening general settings also becomes the last opened
		// entry.
		lastOpenedOverview=label;
	}

	public void mouseUp(MouseEvent e) {
	}

	public int getActiveMobileSetIndex() {
		return activeMobileSet;
	}

	public StyledText getActiveMobileSet() {
		return sets.get(activeMobileSet);
	}

	/**
	 * The field is assigned before forceFocus so that the focusGained event this triggers sees a
	 * match and returns early; a disposed old row, such as one just deleted, is not recoloured.
	 */
	private void setPrevSelected(StyledText prevSelected) {
		if (prevSelectedLabel != null && !prevSelectedLabel.isDisposed()) {
			prevSelectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
			prevSelectedLabel.setForeground(ColorHolder.textColor);
		}
		prevSelectedLabel = prevSelected;
		prevSelected.forceFocus();
		prevSelected.setBackground(ColorHolder.textColor);
		prevSelected.setForeground(ColorHolder.libraryBackgroundColor);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		if (source == newButton) {
			newAction();
		} else if (source == deleteButton) {
			deleteAction();
		}
		else if (source instanceof StyledText) {
			StyledText label = (StyledText)source;
			// Collapses any text selection a drag made inside the read-only row.
			label.setSelection(0,0);
		}
	}

	/**
	 * With 2 sets, the new set is named "Name 3", its row reads prefix + " 3 Name 3", and it lands
	 * at index 2; the editor gets the set before the row is added, so both indices line up. New is
	 * disabled once there are 10 rows.
	 */
	private void newAction() {
		MobileSet mobileSet = new MobileSet();
		mobileSet.setName("Name " + (sets.size() + 1));
		mobileSet.setSelectedAll(false);
		editor.addMobileSet(mobileSet);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		CLabel set = createCLabel(overviewComposite, MobileSet.MOBILE_SET_NAME_PREFIX + " " + (sets.size() + 1) + " " + mobileSet.getName(), gd);
		sets.addElement(set);
		selectMobileSet(sets.size() - 1);
		updateScrolledComposite();
		setDeleteEnabled(sets.size() > 1);
		setNewEnabled(sets.size() < 10);
	}

	/**
	 * Removes the highlighted row together with the editor's set at the same index, then renumbers
	 * the rest. If the highlighted row is the settings label, nothing matches and only the button
	 * states change.
	 */
	private void deleteAction() {
		// Any deletion brings the count below the cap, so New becomes usable again.
		if (!newButton.isEnabled()) {
			setNewEnabled(true);
		}
		StyledText toRemove = prevSelectedLabel;
		for (int i = 0; i < sets.size(); i++) {
			CLabel mobileSet = sets.elementAt(i);
			if (toRemove == mobileSet) {
				editor.deleteMobileSet(i);
				mobileSet.dispose();
				sets.removeElementAt(i);
				for (int j = 0; j < sets.size(); j++) {
					// The editor finds each set's name from the row's old numbered text; setText
					// on a CLabel also refreshes the scroll size.
					sets.elementAt(j).setText(MobileSet.MOBILE_SET_NAME_PREFIX + " " + (j + 1) + " " + editor.findMobileSetName(sets.elementAt(j).getText()));
				}
				// Lays out the panel again so the disposed row leaves no gap.
				overviewComposite.layout(true, true);
				if (sets.size() > 0) {
					// Selects the row before the deleted one: removing index 2 of 4 selects index
					// 1, and removing index 0 selects the new index 0.
					selectMobileSet(Math.max(i - 1, 0));
				}
				break;
			}
		}
		updateScrolledComposite();		
		setDeleteEnabled(sets.size() > 1);
		setNewEnabled(sets.size() < 10);
	}

	private void selectMobileSet(int index) {
		setPrevSelected(sets.get(index));
		openOverview(null, index);
		setDeleteEnabled(sets.size() > 1);
	}

	/**
	 * setEnabled is called only when the state actually changes.
	 */
	private void setNewEnabled(boolean enabled) {
		boolean butEnabled = newButton.getEnabled();
		if ((butEnabled && !enabled) || (!butEnabled && enabled)) {
			newButton.setEnabled(enabled);
		}
	}

	private void setDeleteEnabled(boolean enabled) {
		boolean butEnabled = deleteButton.getEnabled();
		if ((butEnabled && !enabled) || (!butEnabled && enabled)) {
			deleteButton.setEnabled(enabled);
		}
	}
	
	private void updateScrolledComposite() {
		// Passing changed=true drops cached sizes, so rows that were just added or removed are
		// measured.
		Point size = overviewComposite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true);
		scrolledComp.setMinSize(size);
		scrolledComp.layout(true, true);
	}
	/**
	 * StyledText used as a label; overriding setText keeps the scrolled minimum size matched to
	 * the current text.
	 */
	private class CLabel extends StyledText {
		public CLabel(Composite parent, int style){
			super(parent,style);
		}			
		public void setText(String string) {
			super.setText(string);
			updateScrolledComposite();
		}
		// allows subclassing StyledText
		protected void checkSubclass() {
		}
	}

	/**
	 * Handles focus that arrives by Tab or click rather than through setPrevSelected: it inverts
	 * the new row and restores the old one.
	 */
	public void focusGained(FocusEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText selected = (StyledText)e.widget;
			// Ignore focus events that arise through setPrevSelected
			if (selected == prevSelectedLabel) {
				return;
			}
			selected.setBackground(ColorHolder.textColor);
			selected.setForeground(ColorHolder.libraryBackgroundColor);

			boolean timerFlag = false;
			for (int i = 0; i < sets.size(); i++) {
				CLabel timer = sets.elementAt(i);
				// Matched by text rather than identity; the settings label matches no set row, so
				// Delete is disabled for it.
				if (selected.getText().equals(timer.getText())) {
					setDeleteEnabled(sets.size() > 1);
					timerFlag = true;
					break;
				}
			}
			if (!timerFlag) {
				setDeleteEnabled(false);
			}

			if (prevSelectedLabel != null && !prevSelectedLabel.isDisposed()) {
				prevSelectedLabel
						.setBackground(ColorHolder.libraryBackgroundColor);
				prevSelectedLabel.setForeground(ColorHolder.textColor);
				prevSelectedLabel.setSelection(0,0);
			}
			prevSelectedLabel = selected;
		}
	}

	public void focusLost(FocusEvent e) {
	}

	/**
	 * Enter on a row that is not already open opens it; clearing doit stops the key from also
	 * acting as a traversal.
	 */
	public void keyTraversed(TraverseEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText label = (StyledText)e.widget;
			if (e.keyCode == SWT.CR && lastOpenedOverview != label) {
				openOverview(label,-1);
				e.doit = false;
			}
		}
	}

	public void dispose() {
		super.dispose();
		// The cursor was created here, and disposing widgets in SWT does not free cursors.
		if (cursor != null) {
			cursor.dispose();
			cursor = null;
		}
	}
	/**
	 * Rows are read-only and have no caret, and their selection colours match the highlight
	 * inversion.
	 */
	private CLabel createCLabel(Composite parent, String text, GridData gd){
		CLabel label =  new CLabel(parent,SWT.NONE);
		label.setText(text);
		label.setBackground(ColorHolder.libraryBackgroundColor);
		label.setFont(FontsHolder.BASIC_GROUP_FONT);
		label.setEditable(false);
		label.setCaret(null);
		label.setSelectionBackground(ColorHolder.textColor);
		label.setSelectionForeground(ColorHolder.libraryBackgroundColor);
		label.setLayoutData(gd);
		label.addMouseListener(this);
		label.addFocusListener(this);
		label.addTraverseListener(this);
		label.addSelectionListener(this);
		label.setCursor(cursor);
		return label;
	}
}
