/*
 * Builds a scrollable column of three read-only StyledText entries that act as clickable tabs:
 * opening an entry passes its text to the editor's switchWorkspace. One instance listens to the
 * entries' mouse, focus, traverse and selection events and to the scroller's resize events. Focus
 * moves the highlight by swapping text and background colours between the newly focused entry and
 * the one in prevSelectedLabel. lastOpenedOverview records the entry last opened, so Enter does
 * not reopen it. The shared arrow cursor is created in the constructor and released in dispose.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;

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

public class OverviewArea extends DefaultExpandComposite implements MouseListener, ControlListener, FocusListener,
		TraverseListener, SelectionListener {

	private StyledText assignemnetsLabel;
	private StyledText accessLabel;
	private ScrolledComposite scrolledComp;
	private Composite overviewComposite;
	private AccessControlEditor editor;
	private StyledText generalSettingsLabel;
	/**
	 * Entry currently drawn highlighted; it starts as accessLabel, which initialize paints
	 * highlighted, so focusGained repaints only when focus lands on a different entry.
	 */
	private StyledText prevSelectedLabel;
	/**
	 * Entry whose text was last sent to switchWorkspace; it is null until the first open.
	 */
	private StyledText lastOpenedOverview;
	private Cursor cursor;

	public OverviewArea(Composite parent, AccessControlEditor editor) {
		super(parent);
		this.editor = editor;
		// Created before initialize because createLabel assigns this cursor to every entry.
		this.cursor = new Cursor(editor.getDisplay(), SWT.CURSOR_ARROW);
		initialize();
	}

	private void initialize() {
		// expandComposite comes from the parent class; the scroller fills it in both directions.
		scrolledComp = new ScrolledComposite(expandComposite, SWT.H_SCROLL | SWT.V_SCROLL);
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

		// Creation order is display order, top to bottom, in the one-column grid.
		generalSettingsLabel = createLabel(overviewComposite, editor.GENERAL_SETTINGS);
		assignemnetsLabel = createLabel(overviewComposite, editor.ASSIGNMENT);
		accessLabel = createLabel(overviewComposite, editor.ACCESS);

		// Access starts as the selected tab, so it gets the same inverted colours that focusGained
		// gives a focused entry.
		accessLabel.setForeground(ColorHolder.libraryBackgroundColor);
		accessLabel.setBackground(ColorHolder.textColor);

		prevSelectedLabel = accessLabel;

		scrolledComp.setContent(overviewComposite);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);

		// Only the scroller gets this listener, so controlResized sees only its resize events.
		scrolledComp.addControlListener(this);
	}

	public void mouseDoubleClick(MouseEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openOverview(label);
		}

	}

	/**
	 * A single press already opens the entry; mouseDoubleClick makes the same call.
	 */
	public void mouseDown(MouseEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			openOverview(label);
		}
	}

	private void openOverview(StyledText label) {
		// The label text is one of the editor's GENERAL_SETTINGS, ASSIGNMENT or ACCESS values, and
		// it selects the workspace.
		editor.switchWorkspace(label.getText());
		lastOpenedOverview = label;
	}

	public void mouseUp(MouseEvent e) {
	}

	public void controlMoved(ControlEvent e) {
	}

	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			// set the scrolling increments based upon the client area
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				// One page step scrolls one full visible extent; for example, a client area 300
				// pixels high pages by 300 vertically.
				verticalBar.setPageIncrement(clientArea.height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(clientArea.width);
			}
		}

	}

	public void focusGained(FocusEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText selected = (StyledText) e.widget;
			// Returning here keeps an already highlighted entry from having its own colours reset.
			if (selected == prevSelectedLabel) {
				return;
			}
			selected.setBackground(ColorHolder.textColor);
			selected.setForeground(ColorHolder.libraryBackgroundColor);
			if (prevSelectedLabel != null) {
				prevSelectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
				prevSelectedLabel.setForeground(ColorHolder.textColor);
				// Clears any text selection left in the entry that loses the highlight.
				prevSelectedLabel.setSelection(0, 0);
			}
			prevSelectedLabel = selected;
		}
	}

	public void focusLost(FocusEvent e) {
	}

	public void setInitTab() {
		openOverview(accessLabel);
		// forceFocus fires focusGained, which moves the highlight back to Access if another entry
		// holds it.
		accessLabel.forceFocus();
	}

	public void keyTraversed(TraverseEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			// Enter opens the focused entry only if it is not the open one; doit=false cancels the
			// traversal that Enter would trigger.
			if ((e.keyCode == SWT.CR) && (lastOpenedOverview != label)) {
				openOverview(label);
				e.doit = false;
			}

		}
	}

	@Override
	public void dispose() {
		// The cursor is released after super.dispose and then nulled, so a second dispose call
		// does not release it again.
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
		label.setEditable(false);
		// The entry is not editable and has no caret, so it behaves like a label yet still takes
		// focus and key events.
		label.setCaret(null);

		// The selection colours match the highlight colours, so any selected text looks like the
		// highlight.
		label.setSelectionBackground(ColorHolder.textColor);
		label.setSelectionForeground(ColorHolder.libraryBackgroundColor);

		label.addFocusListener(this);
		label.addTraverseListener(this);

		label.setCursor(cursor);

		GridData gd = new GridData();
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		// Every entry has the same fixed width of 260 pixels, indented 4 pixels to the left and 2
		// pixels from the top.
		gd.widthHint = 260;
		label.setLayoutData(gd);
		label.addMouseListener(this);
		label.addSelectionListener(this);
		return label;
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			// Clears a selection at once, so dragging across an entry leaves no selected text.
			label.setSelection(0, 0);
		}

	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

}
