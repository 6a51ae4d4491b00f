/*
 * Builds a scrollable navigation list of read-only text labels (general settings, validity
 * intervals, objects and one label per weekly timer) above a toolbar with new, duplicate and
 * delete buttons. Clicks, Enter and focus changes on those labels become calls that open the
 * matching page on the WeeklyTimerEditor. The timers vector runs parallel to the application's
 * element list, so a label's position is the timer index given to the editor, to the group-address
 * map keys (8 + index) and to the scene blocks. Adding, pasting and deleting keep labels, model
 * elements, the scene list at slot 4 of SceneEditor's initial scenes and that map in step, then
 * renumber and reselect. Selection is shown by swapping foreground and background colours and
 * tracked in prevSelectedLabel, while lastOpenedOverview records the page being shown.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The class registers itself as every kind of listener on its own widgets, so each handler first
 * checks which widget the event came from.
 */
public class OverviewArea extends DefaultExpandComposite implements
		ControlListener, MouseListener, SelectionListener, FocusListener,
		TraverseListener, KeyListener
{
	private Composite overviewComposite;

	private ScrolledComposite scrolledComp;

	private StyledText genSettingsLabel;

	private StyledText valIntervalsLabel;

	private StyledText objectsLabel;

	/**
	 * Timer labels in the same order as appl.getElements(); position i here is timer i in every
	 * other structure this class touches.
	 */
	private Vector<CLabel> timers = new Vector<CLabel>();

	private WeeklyTimerEditor editor;

	private ToolBarView toolbarView;

	private Button newButton;

	private Button duplicateButton;

	private Button deleteButton;

	/**
	 * Index into timers of the timer whose page was last opened, or -1 when there is none; opening
	 * a fixed page leaves it unchanged.
	 */
	private int activeWeeklyTimer = -1;

	private WeeklyTimersApplication appl;

	/**
	 * The label currently drawn with inverted colours; copy and delete act on the timer behind it.
	 */
	private StyledText prevSelectedLabel;
	
	/**
	 * Compared by identity to tell whether the validity-interval page is showing and to skip
	 * reopening a page on Enter.
	 */
	private StyledText lastOpenedOverview;

	private Cursor cursor;

	/**
	 * A reference to the selected timer's model taken at copy time; cloning happens only at paste,
	 * so edits made between copy and paste are carried into the copy.
	 */
	private WeeklyTimer copyTimer;

	public OverviewArea(Composite parent, WeeklyTimerEditor editor,
			WeeklyTimersApplication holder)
	{
		super(parent);
		this.editor = editor;
		this.appl = holder;
		// The cursor must exist before initGUI runs, because createCLabel attaches it to every
		// label; dispose frees it.
		cursor = new Cursor(editor.getDisplay(), SWT.CURSOR_ARROW);

		initGUI();
	}

	private void initGUI()
	{
		scrolledComp = new ScrolledComposite(expandComposite, SWT.H_SCROLL
				| SWT.V_SCROLL);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;

		scrolledComp.setLayout(layout);
		scrolledComp
				.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
						true));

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

		// scrolledComp and overviewComposite are built first because CLabel.setText, run inside
		// createCLabel, calls updateScrolledComposite on both.
		genSettingsLabel = createCLabel(overviewComposite, Messages.getString("editors.GeneralSettings")); //$NON-NLS-1$
		valIntervalsLabel = createCLabel(overviewComposite, Messages.getString("editors.weekly.validityIntervals")); //$NON-NLS-1$
		objectsLabel = createCLabel(overviewComposite, Messages.getString("Editor.Objects")); //$NON-NLS-1$

		Label separator = new Label(overviewComposite, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		separator.setLayoutData(gd);
		separator.setBackground(ColorHolder.libraryBackgroundColor);

		// Labels read as prefix, 1-based number, then name; e.g. the third element, named Hall,
		// gets prefix + " 3 Hall".
		for (int i = 0; i < appl.getElements().size(); i++)
		{
			CLabel timer = createCLabel(overviewComposite,
					WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (i + 1) + " " //$NON-NLS-1$ //$NON-NLS-2$
							+ appl.getElements().elementAt(i).getName());
			timers.addElement(timer);
		}

		overviewComposite.addKeyListener(this);

		scrolledComp.setContent(overviewComposite);
		scrolledComp.getVerticalBar().setIncrement(20);
		scrolledComp.getHorizontalBar().setIncrement(20);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);

		scrolledComp.addControlListener(this);
		scrolledComp.addKeyListener(this);

		// The toolbar width comes from the parent's size at construction time; its height is
		// footBarHeight from the base class.
		Point size = expandComposite.getParent().getSize();

		Composite toolbarComposite = new Composite(expandComposite, SWT.NONE);
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns = 1;
		toolbarLayout.marginHeight = 0;
		toolbarLayout.marginWidth = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarComposite.setLayout(toolbarLayout);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolbarComposite.setSize(size.x, footBarHeight);

		toolbarView = new ToolBarView(toolbarComposite);

		newButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_new_def.png", null));
		duplicateButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_TB_copy_def.png", null));
		deleteButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_delete_def.png", null));

		newButton.addSelectionListener(this);
		duplicateButton.addSelectionListener(this);
		deleteButton.addSelectionListener(this);
		
		updateScrolledComposite();
	}

	public void controlMoved(ControlEvent e)
	{

	}

	/**
	 * Makes a page step scroll exactly one screenful; e.g. a client area 300 pixels high pages by
	 * 300.
	 */
	public void controlResized(ControlEvent e)
	{
		Object source = e.getSource();
		if (source instanceof ScrolledComposite)
		{
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();

			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null)
			{
				verticalBar.setPageIncrement(clientArea.height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null)
			{
				horBar.setPageIncrement(clientArea.width);
			}
		}
	}

	public void mouseDoubleClick(MouseEvent e)
	{
		if (e.getSource() instanceof StyledText)
		{
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
		}
	}
	
	/**
	 * A single press already opens the page, so the double-click handler only repeats
	 * openWorkspace for the same label.
	 */
	public void mouseDown(MouseEvent e)
	{
		if (e.getSource() instanceof StyledText)
		{
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
		}
	}
	
	/**
	 * Dispatches by label identity: the three fixed labels open their pages, and a timer label is
	 * looked up in timers to find its index. When the validity-interval page was the last one
	 * opened, updateDays and updateSpecialDays run first, before any other page is opened.
	 */
	private void openWorkspace(StyledText label)
	{
		if(isValidationIntervalsOpened())
		{
			editor.updateDays();
			editor.updateSpecialDays();
		}
		if (label == genSettingsLabel)
		{
			editor.openGeneralSettings();
		}
		else if (label == valIntervalsLabel)
		{
			editor.openValIntervalsOverview();
		}
		else if (label == objectsLabel)
		{
			editor.openObjectsOverview();
		}
		else
		{
			for (int i = 0; i < timers.size(); i++)
			{
				CLabel timer = timers.elementAt(i);
				if (timer == label)
				{
					// activeWeeklyTimer is set only here, so it keeps its old value when a fixed
					// page opens.
					activeWeeklyTimer = i;
					editor.openTimerOverview(i);
					lastOpenedOverview = label;
					return;
				}
			}
		}
		// Reached for the fixed labels and for any label not found in timers.
		lastOpenedOverview = label;
	}
	
	public void mouseUp(MouseEvent e)
	{

	}

	public boolean isValidationIntervalsOpened()
	{
		return lastOpenedOverview == valIntervalsLabel;
	}
	
	public int getActiveTimerIndex()
	{
		return activeWeeklyTimer;
	}

	/**
	 * Returns null when no timer page has been opened yet, or after the last timer was deleted.
	 */
	public StyledText getActiveTimerLabel()
	{
		if (activeWeeklyTimer == -1)
		{
			return null;
		}
		else
		{
			return timers.get(activeWeeklyTimer);
		}
	}

	/**
	 * Restores the previous label's normal colours and inverts the new one's. The disposed check
	 * matters because deleteAction disposes the selected timer label before selecting another.
	 */
	private void refreshLabelSelection(StyledText label)
	{
		if ((prevSelectedLabel != null) && (!prevSelectedLabel.isDisposed()))
		{
			prevSelectedLabel
					.setBackground(ColorHolder.libraryBackgroundColor);
			prevSelectedLabel.setForeground(ColorHolder.textColor);
		}

		prevSelectedLabel = label;

		// prevSelectedLabel is set before forceFocus, so the focusGained this may fire finds the
		// same label and returns at once instead of repeating the work.
		label.forceFocus();
		label.setBackground(ColorHolder.textColor);
		label.setForeground(ColorHolder.libraryBackgroundColor);
		label.setSelection(0, 0);
	}

	/**
	 * Only timer labels can be deleted or duplicated; duplicate also needs appl.getCount() below
	 * 992, so it stays enabled at 991 and turns off at 992.
	 */
	private void refreshButtonStates(StyledText label)
	{
		for (int i = 0; i < timers.size(); i++)
		{
			CLabel timer = timers.elementAt(i);
			if (label == timer)
			{
				deleteButton.setEnabled(true);
				duplicateButton.setEnabled(appl.getCount() < 992);
				return;
			}
		}
		deleteButton.setEnabled(false);
		duplicateButton.setEnabled(false);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{

	}

	public void widgetSelected(SelectionEvent e)
	{
		Object source = e.getSource();

		if (source == newButton)
		{
			newAction();
			// Checked after the action, so the creation that brings the count to 992 disables both
			// creating buttons.
			if (appl.getCount() >= 992)
			{
				newButton.setEnabled(false);
				duplicateButton.setEnabled(false);
			}
		}
		else if (source == duplicateButton)
		{
			duplicateAction();
			if (appl.getCount() >= 992)
			{
				newButton.setEnabled(false);
				duplicateButton.setEnabled(false);
			}
		}
		else if (source == deleteButton)
		{
			deleteAction();
			// deleteAction has already enabled both buttons; this enables new again while under
			// the cap.
			if (appl.getCount() < 992)
			{
				newButton.setEnabled(true);
			}
		}
		else if (source instanceof StyledText)
		{
			StyledText label = (StyledText) source;

			label.setSelection(0, 0);
		}
	}

	/**
	 * Each of the ten programs, numbered 1 to 10, gets a scene entry appended to list 4 of
	 * SceneEditor's initial scenes, numbered by the list's size before the add; e.g. with 20
	 * entries the new scenes get 20 to 29.
	 */
	private void newAction()
	{
		 WeeklyTimer weeklyTimer = new WeeklyTimer();
		 WeeklyTimerProgram[] programs = new WeeklyTimerProgram[10];		

		 weeklyTimer.setName(""); //$NON-NLS-1$
		 // The label is numbered timers.size() + 1 before the timer is added, which is its
		 // position after the add.
		 CLabel timer = createCLabel(overviewComposite,
		  WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " +(timers.size()+1)+ " " + weeklyTimer.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		 
		 for(int i = 0; i < programs.length; i++)
		 {
		  programs[i] = new WeeklyTimerProgram(i+1);
		  SceneData sceneData = new SceneData(editor.appl.getNode().getName(), true);
		  sceneData.setName(programs[i].getSceneName());
		  sceneData.setNumber(((Vector) SceneEditor.getInstance().getInitialScnes().elementAt(4)).size());
		  ((Vector) SceneEditor.getInstance().getInitialScnes().elementAt(4)).add(sceneData);
		 }
		 weeklyTimer.setPrograms(programs);
		 
		 appl.getElements().addElement(weeklyTimer);
		 timers.addElement(timer);
		 
		 // Selecting the new label highlights it, updates the buttons and opens its page.
		 selectTimerLabel(timers.size() - 1);
		 
		 updateScrolledComposite();
	}

	private void duplicateAction()
	{
		performCopy();
		performPaste();
	}

	private void deleteAction()
	{
		// Deleting frees a slot, so both buttons are enabled first; the selection step below runs
		// refreshButtonStates, which sets duplicate again.
		if (!newButton.isEnabled())
		{
			newButton.setEnabled(true);
		}

		if (!duplicateButton.isEnabled())
		{
			duplicateButton.setEnabled(true);
		}

		// find the label and remove it
		for (int i = 0; i < timers.size(); i++)
		{
			CLabel timer = timers.elementAt(i);
			if (timer == prevSelectedLabel)
			{
				// The editor is told the index before the label and element positions shift.
				editor.deleteTimer(i);
				timer.dispose();
				timers.removeElementAt(i);
				// Group addresses for timer i sit under key 8 + i; e.g. deleting index 1 of four
				// timers drops key 9, then the loop moves key 10 to 9 and key 11 to 10.
				appl.getObjectsGAs().remove(Integer.valueOf(8+i));
				// The entries of the later timers move down one key with their timers.
				for (int k = i + 1; k <= timers.size(); k++)
				{
					Vector<GroupAddress> gas = appl.getObjectsGAs().remove(Integer.valueOf(8+k));
					if (gas != null)
					{
						appl.getObjectsGAs().put(Integer.valueOf(8+k-1), gas);
					}
				}
				
				// Labels are renumbered from 1, keeping the name editor.findTimerName reads from
				// the old text; each setText highlights its label, so the selection is set again
				// below.
				for(int j = 0; j < timers.size(); j++)
				{
					timers.elementAt(j).setText(WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " //$NON-NLS-1$
							+ (j + 1) + " " + editor.findTimerName(timers.elementAt(j).getText())); //$NON-NLS-1$
				}
				
				overviewComposite.layout(true,true);
				if (timers.size() > 0)
				{
					// Selects the timer before the removed one, or the new first timer when index
					// 0 went; e.g. deleting index 0 of three selects index 0.
					selectTimerLabel(java.lang.Math.max(i-1, 0));
				}
				else
				{
					// With no timers left, getActiveTimerLabel must return null again, and the
					// general settings page takes over.
					activeWeeklyTimer = -1;
					selectGeneralSettings();
				}
				
				// Timer i's scenes are taken as indices i*10 to i*10+9 of list 4, the ten entries
				// its creation appended; e.g. i = 2 walks from 29 down to 20, and going downward
				// leaves lower indices unchanged if removeData shrinks the list.
				for(int j = (i*10+9); j >= (i*10); j--)
				{
					editor.sceneEditor.removeData((SceneData) ((Vector) SceneEditor.getInstance().getInitialScnes().elementAt(4)).elementAt(j), SceneEditor.getInstance().getInitialScnes(), true);
				}
				
				break;
			}
		}
		updateScrolledComposite();
	}

	private void selectGeneralSettings()
	{
		refreshButtonStates(genSettingsLabel);
		refreshLabelSelection(genSettingsLabel);
		openWorkspace(genSettingsLabel);
	}
	
	public void selectValidationIntervalsLabel()
	{
		refreshButtonStates(valIntervalsLabel);
		refreshLabelSelection(valIntervalsLabel);
		openWorkspace(valIntervalsLabel);
	}
	
	/**
	 * index must lie within timers, or Vector.get throws.
	 */
	public void selectTimerLabel(int index)
	{
		if (activeWeeklyTimer == -1)
		{
			prevSelectedLabel = timers.get(index);
		}
		activeWeeklyTimer = index;
		refreshButtonStates(timers.get(index));
		refreshLabelSelection(timers.get(index));
		openWorkspace(timers.get(index));
	}

	/**
	 * Sets the minimum content size to the composite's preferred size, so scrollbars appear once
	 * the labels no longer fit.
	 */
	private void updateScrolledComposite()
	{
		Point size = overviewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT,
				true);
		scrolledComp.setMinSize(size);
		scrolledComp.layout(true, true);
	}

	private class CLabel extends StyledText
	{
		public CLabel(Composite parent, int style)
		{
			super(parent, style);
		}

		/**
		 * The empty override lets this subclass be created; SWT's own check rejects widget
		 * subclasses outside its packages.
		 */
		protected void checkSubclass()
		{

		}

		/**
		 * Every text change, including the first in createCLabel and the renumbering after a
		 * delete, highlights the label and resizes the scroll range.
		 */
		@Override
		public void setText(String string)
		{
			super.setText(string);
			refreshLabelSelection(this);
			updateScrolledComposite();
		}
	}

	/**
	 * Moves the highlight and button states with keyboard focus without opening the page; Enter,
	 * handled in keyTraversed, opens it.
	 */
	public void focusGained(FocusEvent e)
	{
		if (e.widget instanceof StyledText)
		{
			StyledText selected = (StyledText) e.widget;
			if (selected == prevSelectedLabel)
			{
				return;
			}
			refreshButtonStates(selected);
			refreshLabelSelection(selected);
		}
	}

	public void focusLost(FocusEvent e)
	{

	}

	/**
	 * Enter opens the focused label's page only when it isn't already open; doit = false stops
	 * Enter from also moving focus on.
	 */
	public void keyTraversed(TraverseEvent e)
	{
		if (e.widget instanceof StyledText)
		{
			final StyledText label = (StyledText) e.widget;
			if ((e.keyCode == SWT.CR) && (lastOpenedOverview != label))
			{
				openWorkspace(label);
				e.doit = false;
			}
		}
	}

	/**
	 * The cursor was made by this class, and SWT graphics resources are not released with the
	 * widget, so it is freed here.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		if (cursor != null)
		{
			cursor.dispose();
			cursor = null;
		}
	}

	public void keyPressed(KeyEvent e)
	{

	}

	/**
	 * stateMask must equal SWT.CTRL exactly, so Ctrl+Shift+C is ignored; paste is refused at 992
	 * or more timers, the same cap the buttons use.
	 */
	public void keyReleased(KeyEvent e)
	{
		if (((e.keyCode == 'c') || (e.keyCode == 'C'))
				&& (e.stateMask == SWT.CTRL))
		{
			performCopy();
		}
		else if (((e.keyCode == 'v') || (e.keyCode == 'V'))
				&& (e.stateMask == SWT.CTRL))
		{
			if (appl.getCount() < 992)
			{
				performPaste();
			}
		}
	}

	/**
	 * Only a timer label yields a copy; with any other label selected, the earlier copy stays.
	 */
	private void performCopy()
	{
		for (int i = 0; i < timers.size(); i++)
		{
			CLabel timer = timers.elementAt(i);
			if (timer == prevSelectedLabel)
			{
				copyTimer = appl.getElements().get(i);
				return;
			}
		}
	}

	/**
	 * Does nothing until something has been copied. The clone keeps the source's name and
	 * programs, one scene entry per program is appended to list 4 as in newAction, and its label
	 * takes the next number.
	 */
	private void performPaste()
	{
		if (copyTimer != null)
		{
			WeeklyTimer weeklyTimer = copyTimer.clone();
			WeeklyTimerProgram[] programs = weeklyTimer.getPrograms();
			
			for(int i = 0; i < programs.length; i++)
			{
			SceneData sceneData = new SceneData(editor.appl.getNode().getName(), true);
			sceneData.setName(programs[i].getSceneName());
			sceneData.setNumber(((Vector) SceneEditor.getInstance().getInitialScnes().elementAt(4)).size());
			((Vector) SceneEditor.getInstance().getInitialScnes().elementAt(4)).add(sceneData);
			}
			
			CLabel timer = createCLabel(overviewComposite,
				WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (timers.size() + 1) + " " + weeklyTimer.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			
			appl.addElement(weeklyTimer);
			timers.addElement(timer);
			
			selectTimerLabel(timers.size() - 1);
			
			updateScrolledComposite();
		}
	}

	/**
	 * setText runs before the colour calls, so the label is recorded as prevSelectedLabel but ends
	 * in normal colours. Its selection colours equal the highlight colours, so selected text looks
	 * like a highlighted label.
	 */
	private CLabel createCLabel(Composite parent, String text)
	{
		CLabel label = new CLabel(parent, SWT.NONE);
		label.setText(text);
		label.setFont(FontsHolder.BASIC_GROUP_FONT);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		label.setLayoutData(gd);
		label.setBackground(ColorHolder.libraryBackgroundColor);
		label.setForeground(ColorHolder.textColor);
		label.addMouseListener(this);
		label.setCursor(cursor);

		label.setEditable(false);
		label.setCaret(null);
		label.setSelectionBackground(ColorHolder.textColor);
		label.setSelectionForeground(ColorHolder.libraryBackgroundColor);
		label.addFocusListener(this);
		label.addTraverseListener(this);
		label.addKeyListener(this);
		label.addSelectionListener(this);
		label.forceFocus();

		return label;
	}
}
