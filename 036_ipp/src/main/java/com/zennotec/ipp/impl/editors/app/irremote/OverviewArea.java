/*
 * Builds a scrollable side panel holding two read-only text entries that act as links: one opens
 * the general settings and one opens the functions overview in the owning editor. Clicking,
 * double-clicking or pressing Enter on an entry routes through openWorkspace, which calls the
 * matching editor method and remembers the entry in lastOpen. Focus changes invert the colours of
 * the focused entry and restore the one in prevSel, so exactly one entry looks highlighted. Text
 * selections are collapsed as they happen, so the entries never show a partial highlight.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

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

public class OverviewArea extends DefaultExpandComposite implements ControlListener, MouseListener, FocusListener, TraverseListener,
		SelectionListener {

	private Composite overviewComposite;
	private ScrolledComposite scrolledComp;
	private StyledText genSettings;
	private StyledText library;
	/**
	 * Entry currently drawn with inverted colours; focusGained restores its normal colours when
	 * another entry takes focus.
	 */
	private StyledText prevSel;
	private IRRemoteControlFunctionEditor editor;
	/**
	 * Entry last passed to openWorkspace; keyTraversed compares against it so Enter on the entry
	 * already open is ignored.
	 */
	private StyledText lastOpen;

	/**
	 * Arrow cursor set on both entries in place of the text cursor; this class creates it and
	 * releases it in dispose.
	 */
	private Cursor cursor;

	public OverviewArea(Composite parent, IRRemoteControlFunctionEditor editor) {
		super(parent);
		this.editor = editor;
		cursor = new Cursor(editor.getDisplay(), SWT.CURSOR_ARROW);
		initGUI();
	}

	private void initGUI() {
		// The scrolled container wraps overviewComposite, and the expand flags set below stretch
		// that content to at least the visible area.
		scrolledComp = new ScrolledComposite(expandComposite, SWT.V_SCROLL | SWT.H_SCROLL);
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
		genSettings = createLabel(overviewComposite, Messages.getString("editors.fault.settings"));
		library = createLabel(overviewComposite, Messages.getString("editors.irremote.functions"));

		scrolledComp.setContent(overviewComposite);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		// Resize events keep the scroll bars' page increments equal to the visible size; see
		// controlResized.
		scrolledComp.addControlListener(this);
	}

	public void controlMoved(ControlEvent e) {
	}

	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			// One page step scrolls exactly one visible screen: with a client area of 400 by 250
			// pixels, Page Down moves 250 and a horizontal page moves 400.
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

	public void mouseDoubleClick(MouseEvent e) {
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
	 * Any other widget opens nothing but is still recorded as lastOpen; only the two entries made
	 * by createLabel have this listener attached.
	 */
	private void openWorkspace(StyledText label) {
		if (label == genSettings) {
			editor.openGeneralSettings();
		} else if (label == library) {
			editor.openFunctionsOverview();
		}
		lastOpen = label;
	}

	public void mouseUp(MouseEvent e) {
	}

	public void setInitTab() {
		// Forcing focus first runs focusGained, which highlights the functions entry before its
		// workspace opens.
		library.forceFocus();
		openWorkspace(library);
	}

	public void focusGained(FocusEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText selected = (StyledText) e.widget;
			// Focus returning to the entry already highlighted needs no repaint.
			if (selected == prevSel) {
				return;
			}
			selected.setBackground(ColorHolder.textColor);
			selected.setForeground(ColorHolder.libraryBackgroundColor);

			if (prevSel != null) {
				prevSel.setBackground(ColorHolder.libraryBackgroundColor);
				prevSel.setForeground(ColorHolder.textColor);
				// Collapsing the old entry's selection stops stale selection colours from showing
				// on it.
				prevSel.setSelection(0, 0);
			}
			prevSel = selected;
		}
	}

	public void focusLost(FocusEvent e) {
	}

	public void keyTraversed(TraverseEvent e) {
		if (e.widget instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			if (e.keyCode == SWT.CR && lastOpen != label) {
				openWorkspace(label);
				// Cancelling the traversal keeps the Enter key from also triggering its default
				// traversal action.
				e.doit = false;
			}
		}
	}

	public void dispose() {
		super.dispose();
		// The cursor belongs to this panel, so it is released here; setting it to null stops a
		// second dispose call from releasing it again.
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
		// Removing the caret, together with setEditable(false), makes the text behave as a label.
		label.setCaret(null);
		// Selection colours match the focus colours, so any selection flash looks the same as the
		// highlight.
		label.setSelectionBackground(ColorHolder.textColor);
		label.setSelectionForeground(ColorHolder.libraryBackgroundColor);
		GridData gd = new GridData();
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		gd.widthHint = 260;
		label.setLayoutData(gd);
		label.addMouseListener(this);
		label.addFocusListener(this);
		label.addTraverseListener(this);
		label.addSelectionListener(this);
		label.setCursor(cursor);
		return label;
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof StyledText) {
			StyledText label = (StyledText) e.widget;
			// Resets the selection to empty whenever the user drags across the text.
			label.setSelection(0, 0);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
