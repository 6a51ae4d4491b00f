/*
 * Builds the fault alarm editor's navigation pane: a scrollable column of two read-only StyledText
 * entries, one for general settings and one for sensors. Mouse presses, double clicks and Enter on
 * an entry call back into the editor to open the matching page, and focus moves a highlight by
 * swapping the text and background colors. The class registers itself as every listener on the
 * entries, tracks the highlighted entry and the last opened entry, and owns an arrow cursor that
 * it disposes along with the pane.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.editors.core.Messages;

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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public class OverviewArea extends DefaultExpandComposite implements
		ControlListener, MouseListener, FocusListener, TraverseListener,
		SelectionListener {

	private Composite overviewComposite; // container
	private ScrolledComposite scrolledComp;

	private StyledText genSettingsLabel;
	private StyledText sensorsLabel;

	/**
	 * Entry currently drawn highlighted. It is null until the first focus gain.
	 */
	private StyledText prevSelectedLabel;
	/**
	 * Entry most recently opened. Enter on that same entry is not handled here and falls through
	 * to normal traversal.
	 */
	private StyledText lastOpenedOverview;

	private FaultAlarmMsgEditor editor;
	private Cursor cursor;

	public OverviewArea(Composite parent, FaultAlarmMsgEditor editor) {
		super(parent);
		this.editor = editor;
		// Created here and released in dispose, because this pane owns it.
		this.cursor = new Cursor(editor.getDisplay(), SWT.CURSOR_ARROW);
		initGUI();
	}

	private void initGUI() {

		// Content goes into expandComposite from the parent class, inside a scroller that can
		// scroll both ways.
		scrolledComp = new ScrolledComposite(expandComposite,
				SWT.V_SCROLL | SWT.H_SCROLL
				);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;

		scrolledComp.setLayout(layout);
		scrolledComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));

		overviewComposite = new Composite(scrolledComp, SWT.NONE);
		layout = new GridLayout(1, false);

		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true));
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);

		genSettingsLabel = createLabel(overviewComposite, Messages
				.getString("editors.fault.settings"));

		sensorsLabel = createLabel(overviewComposite, Messages
				.getString("editors.fault.sensors"));

		scrolledComp.setContent(overviewComposite);
		// The minimum size is computed once from the two entries. With expand horizontal and
		// vertical set, the content fills the viewport, and scroll bars appear only when the
		// viewport is smaller than that size.
		scrolledComp.setMinSize(overviewComposite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		scrolledComp.addControlListener(this);
	}


	// Listeners --------------------------------------------------------------

	/**
	 * Control listener's methods
	 */
	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Sets the page step of each scroll bar to the visible client area, so paging moves by one
	 * screenful. A missing bar is skipped.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();

		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			ScrollBar verticalBar = sc.getVerticalBar();

			if (verticalBar != null)
				verticalBar.setPageIncrement(clientArea.height);

			ScrollBar horBar = sc.getHorizontalBar();

			if (horBar != null)
				horBar.setPageIncrement(clientArea.width);
		}
	}

	/**
	 * Mouse listener's methods
	 */

	public void mouseDoubleClick(MouseEvent e) {
		// A double click comes after mouseDown on the same entry, so the page is opened a second
		// time.
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
		}
	}

	public void mouseDown(MouseEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
		}
	}

	/**
	 * Only the two known entries open a page, but any StyledText passed in is still recorded as
	 * last opened.
	 */
	private void openWorkspace(StyledText label) {
		if (label == genSettingsLabel) {
			editor.openGeneralSettings();
		} else if (label == sensorsLabel) {
			editor.openSensorsOverview();
		}
		lastOpenedOverview = label;
	}

	public void mouseUp(MouseEvent e) {
	}

	/**
	 * does initial tab selection
	 */
	public void setInitTab() {
		// forceFocus fires focusGained, which highlights the sensors entry in addition to opening
		// its page.
		openWorkspace(sensorsLabel);
		sensorsLabel.forceFocus();
	}

	public void focusGained(FocusEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText selected = (StyledText) e.widget;

			if (selected == prevSelectedLabel)
				return; // no reselecting the same obj

			// Inverts the colors on the new entry and restores the previous one, clearing its text
			// selection so no selection colors remain.
			selected.setBackground(ColorHolder.textColor);
			selected.setForeground(ColorHolder.libraryBackgroundColor);

			if (prevSelectedLabel != null) {
				prevSelectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
				prevSelectedLabel.setForeground(ColorHolder.textColor);
				prevSelectedLabel.setSelection(0, 0);
			}
			prevSelectedLabel = selected;
		}
	}

	public void focusLost(FocusEvent e) {
	}

	public void keyTraversed(TraverseEvent e) {
		if (e.widget instanceof StyledText) {

			StyledText label = (StyledText) e.widget;

			// Enter opens the entry unless it is already the last one opened. Setting doit to
			// false stops the key from also performing its traversal.
			if ((e.keyCode == SWT.CR) && (lastOpenedOverview != label)) {
				openWorkspace(label);
				e.doit = false;
			}
		}
	}

	/**
	 * super.dispose runs first. Then the owned cursor is released and set to null, so a second
	 * call does nothing to it.
	 */
	public void dispose() {
		super.dispose();

		if (cursor != null) {
			cursor.dispose();
			cursor = null;
		}
	}

	private StyledText createLabel(Composite parent, String text) {
		StyledText label = new StyledText(parent, SWT.NONE);
		label.setText(text);
		label.setBackground(ColorHolder.libraryBackgroundColor);
		label.setFont(FontsHolder.BASIC_GROUP_FONT);
		// With editing off and no caret, the text acts as a clickable label. The selection colors
		// match the focus highlight colors.
		label.setEditable(false);
		label.setCaret(null);
		label.setSelectionBackground(ColorHolder.textColor);
		label.setSelectionForeground(ColorHolder.libraryBackgroundColor);

		GridData gd = new GridData();
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		// Fixed indents and a 260 pixel width hint set the entry's size within the single column.
		gd.widthHint = 260;
		label.setLayoutData(gd);

		label.addMouseListener(this);
		label.addFocusListener(this);
		label.addTraverseListener(this);
		label.addSelectionListener(this);

		label.setCursor(cursor);

		return label;
	}

	/**
	 * Any text selection made by dragging is collapsed at once, so entries never show a partial
	 * selection.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			label.setSelection(0, 0);

		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

}
