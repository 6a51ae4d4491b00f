/*
 * Builds the scrollable navigation list of a simple weekly timer editor, with a toolbar of new,
 * duplicate and delete buttons below it. The list holds a general settings entry, a vacation
 * entry, a separator and one numbered entry per weekly timer. Each entry is a read-only StyledText
 * subclass. Mouse clicks and Enter ask the editor to open the matching page, while focus changes
 * update the highlight and the button states. The timers vector stays index-aligned with the
 * application's timer list and the editor's timer indices, so new, paste and delete change them
 * together. prevSelectedLabel is the one shared selection that delete, copy and the button states
 * act on.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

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
 * The class registers itself as every listener type it implements, so each handler tells its
 * sources apart by object identity or by the StyledText type.
 */
public class OverviewArea extends DefaultExpandComposite 
                 implements ControlListener, MouseListener,
                            SelectionListener, FocusListener,
                            TraverseListener, KeyListener 
{
	private Composite			   overviewComposite;
	private ScrolledComposite scrolledComp;
	private StyledText			 genSettingsLabel;
	private StyledText			 holidayLabel;
	/**
	 * Entry labels of the weekly timers: the entry at index i stands for appl's timer i and for
	 * editor index i, and its text carries the number i + 1.
	 */
	private Vector<CLabel>	 timers = new Vector<CLabel>();
	private SimpleWeeklyTimerEditor  editor;
	private ToolBarView		   toolbarView;
	private Button			     newButton;
	private Button			     duplicateButton;
	private Button			     deleteButton;
	
	/*
	 * Index of the weekly timer that has been opened last, -1 if none.
	 */
	private int                     activeWeeklyTimer = -1;
	private SimpleWeeklyTimersApplication 		appl;
	/**
	 * Currently highlighted entry, which delete and copy act on; after a delete it may already be
	 * disposed, which refreshLabelSelection checks.
	 */
	private StyledText			 prevSelectedLabel;
	/**
	 * Last entry passed to openWorkspace; pressing Enter on this same entry does not open it
	 * again.
	 */
	private StyledText			 lastOpenedOverview;
	private Cursor           cursor;
	/*
	 * this variable contains the weekly timer that has been copied for pasting
	 */
	private SimpleWeeklyTimer copyTimer;
	
	public OverviewArea(Composite parent, SimpleWeeklyTimerEditor editor,
											SimpleWeeklyTimersApplication holder) {
		super(parent);
		this.editor = editor;
		this.appl = holder;
		/*
		 * create a cursor
		 */
		cursor = new Cursor(editor.getDisplay(), SWT.CURSOR_ARROW);

		// The cursor has to exist before initGUI, since createCLabel sets it on each entry.
		initGUI();
	}

	private void initGUI() {

		// The scrolled area must exist before any entry gets its text, because CLabel.setText
		// calls updateScrolledComposite.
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
   	
    /*
     *  create labels
     */
	  genSettingsLabel = createCLabel(overviewComposite, Messages.getString("editors.GeneralSettings"));
    holidayLabel = createCLabel(overviewComposite, Messages.getString("editors.simple.weekly.vacation"));
		
		Label separator = new Label(overviewComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		separator.setLayoutData(gd);
		separator.setBackground(ColorHolder.libraryBackgroundColor);

    // Entries are built in the application's order, so entry i is numbered i + 1 and named after
    // appl's timer i; with no timers, only the two fixed entries and the separator remain.
    for (int i = 0; i < appl.getWeeklyTimersCount(); i++)
    {
      CLabel timer = createCLabel(overviewComposite, 
          SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (i + 1) 
            + " " + appl.getWeeklyTimer(i).getName());
      timers.addElement(timer);
    }
		
    overviewComposite.addKeyListener(this);
		scrolledComp.setContent(overviewComposite);
		// Arrow scrolling moves 20 pixels; page steps are set later in controlResized.
		scrolledComp.getVerticalBar().setIncrement(20);
		scrolledComp.getHorizontalBar().setIncrement(20);
		// With both expand flags on, the content fills the viewport, and scroll bars appear only
		// when the viewport is smaller than the minimum size set in updateScrolledComposite.
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		scrolledComp.addControlListener(this);
		scrolledComp.addKeyListener(this);
		
		/*
		 * get the size of the container
		 */
    Point size;
		// The parent's current size gives the toolbar its initial width; its height is
		// footBarHeight.
		size = expandComposite.getParent().getSize();
    /*
     * create the toolbar view
     */
		Composite toolbarComposite = new Composite(expandComposite, SWT.NONE);
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns  = 1;
		toolbarLayout.marginHeight = 0;
		toolbarLayout.marginWidth = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarComposite.setLayout(toolbarLayout);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolbarComposite.setSize(size.x, footBarHeight);
		toolbarView = new ToolBarView(toolbarComposite);
		/*
		 * create the buttons
		 */
    newButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new_def.png", null));
    duplicateButton= toolbarView.createButton(ResourceManager.getImage("IP_TB_copy_def.png", null));
    deleteButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_delete_def.png", null));
    /*
     * add a SelectionListener to the buttons
     */
    newButton.addSelectionListener(this);
    duplicateButton.addSelectionListener(this);
    deleteButton.addSelectionListener(this);
		// Sets the first minimum size now that every entry exists.
		updateScrolledComposite();
	}

	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Re-calculates pageIncrement of the ScrolledComposite
	 */
	public void controlResized(ControlEvent e) {
		// Page steps equal the visible area, so a page click scrolls one screenful; a client
		// height of 300 gives a vertical page increment of 300.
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

  //when that happens, a single click event is fired before -> that opens the tab
  public void mouseDoubleClick(MouseEvent e) 
  {
    if (e.getSource() instanceof StyledText)
    {
    	StyledText label = (StyledText) e.widget;
      openWorkspace(label);
    }
  }

	public void mouseDown(MouseEvent e) 
	{
		//when clicked
		if (e.getSource() instanceof StyledText)
	    {
			StyledText  label = (StyledText) e.widget;
		  openWorkspace(label);
	    }
	}
  /**
   * Dispatches by object identity. The two fixed entries open their own pages. A timer entry opens
   * the overview at its vector index and becomes the active timer. Any other label opens nothing,
   * but it is still recorded as last opened.
   */
  private void openWorkspace(StyledText label)
  {
    if (label == genSettingsLabel)
    {
     	editor.openGeneralSettings();
    }
    else if (label == holidayLabel)
    {
      editor.openHolidayOverview();
    }
    else
    {
    	int i;
      for(i = 0; i < timers.size(); i++)
      {
      	StyledText timer = timers.elementAt(i);
      	if (label == timer)
      	{
      	  activeWeeklyTimer = i;
      		editor.openWeeklyTimerOverview(i);
    	  /*
    	   * remember the last opened
    	   */
      	  lastOpenedOverview = label;
      		break;
      	}
      }
    }
	  lastOpenedOverview = label;
  }

	public void mouseUp(MouseEvent e) 
	{
	}

  public int getActiveWeeklyTimerIndex()
  {
    return activeWeeklyTimer;
  }
  /*
   * get the label of the active weekly timer or - if none is active - null
   */
  public CLabel getActiveWeeklyTimerLabel()
  {
  	// A value of -1 means no timer has been opened yet, or the last one was deleted and none are
  	// left.
  	if (activeWeeklyTimer == -1)
  	  return null;
    return timers.elementAt(activeWeeklyTimer);
  }
  /**
   * Restores the normal colours on the old entry unless a delete has disposed it, then shows the
   * new entry in inverted colours and takes keyboard focus.
   */
  private void refreshLabelSelection(StyledText label)
  {
    if (prevSelectedLabel != null && !prevSelectedLabel.isDisposed())
    {
		prevSelectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
		prevSelectedLabel.setForeground(ColorHolder.textColor);		
    }
    prevSelectedLabel = label;
    label.forceFocus();
    label.setBackground(ColorHolder.textColor);
    label.setForeground(ColorHolder.libraryBackgroundColor);
	/*
	 * unselect the whole label-text
	 */
    label.setSelection(0, 0);


  }
  /**
   * Delete is enabled only for timer entries, and duplicate only for a timer entry while fewer
   * than 992 timers exist; fixed entries and unknown labels disable both.
   */
  private void refreshButtonStates(StyledText label)
  {
    boolean found = false;
    int i;
    for(i = 0; i < timers.size(); i++)
    {
      CLabel timer = timers.elementAt(i);
      if (label == timer)
      {
        deleteButton.setEnabled(true);
        duplicateButton.setEnabled(appl.getWeeklyTimersCount() < 992);
        found = true;
        break;
      }
    }
    if (!found)
    {
      deleteButton.setEnabled(false);
      duplicateButton.setEnabled(false);
    }  
  }

	public void widgetDefaultSelected(SelectionEvent e) 
	{
	}

	public void widgetSelected(SelectionEvent e) 
	{
    Object source = e.getSource();
    // After an add, new and duplicate are turned off once the count reaches 992, for example when
    // it goes from 991 to 992; after a delete, new is turned back on below that count.
    if (source == newButton)
    {
    	newAction();
	    if (appl.getWeeklyTimersCount() >= 992)
	    {
	      newButton.setEnabled(false);
	      duplicateButton.setEnabled(false);
	    }
    }	
    else if (source == duplicateButton)
    {
      duplicateAction();
  	    if (appl.getWeeklyTimersCount() >= 992)
  	    {
  	      newButton.setEnabled(false);
  	      duplicateButton.setEnabled(false);
  	    }
    }	
    else if (source == deleteButton)
    {
      deleteAction();
      if (appl.getWeeklyTimersCount() < 992)
      {
        newButton.setEnabled(true);
      }
    }
    else if (source instanceof StyledText)
    {
    	// Clears any text range selected inside an entry, so the entry keeps showing no partial
    	// selection.
    	StyledText label = (StyledText) source;
    	label.setSelection(0, 0);
    }
 }

  /**
   * Adds a timer with an empty name and ten numbered programs. The entry's number comes from the
   * current entry count, so 3 existing entries give it number 4.
   */
  private void newAction()
  {
    SimpleWeeklyTimer weeklyTimer = new SimpleWeeklyTimer();
    weeklyTimer.setName("");
    /*
     * a new weekly timer gets 10 programs
     */
    SimpleWeeklyTimerProgram[] programs = new SimpleWeeklyTimerProgram[10];
    for(int i = 0; i < programs.length; i++)
    {
    	programs[i] = new SimpleWeeklyTimerProgram(i + 1);
    }
    weeklyTimer.setPrograms(programs);

    CLabel timer = createCLabel(overviewComposite,
                                SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (timers.size() + 1)
                                          + " " + weeklyTimer.getName());
                     
    //add element to sequence
    appl.addWeeklyTimer(weeklyTimer);
    timers.addElement(timer);
    // Selection happens after both lists have grown, so the index timers.size() - 1 also names the
    // new timer in the application.
    selectTimerLabel(timers.size() - 1);
    //layout
    updateScrolledComposite();
   
  }

  /**
   * Copies the highlighted timer and pastes a clone at once, which also replaces whatever an
   * earlier Ctrl+C copied.
   */
  private void duplicateAction()
  {
    performCopy();
    performPaste();
  }
  
  /**
   * Both add buttons are enabled up front, even when the highlighted entry is not a timer and
   * nothing gets deleted.
   */
  private void deleteAction()
  {
    if (!newButton.isEnabled())
    {
      newButton.setEnabled(true);
    }
    if (!duplicateButton.isEnabled())
    {
      duplicateButton.setEnabled(true);
    }
    int i;
    // Looks for the highlighted entry among the timers; if a fixed entry is highlighted, nothing
    // is removed.
    for(i = 0; i < timers.size(); i++)
    {
    	CLabel timer = timers.elementAt(i);
    	if (timer == prevSelectedLabel)
    	{
	    // The editor removes the timer at the same index before the entry is disposed and dropped,
	    // keeping the lists aligned.
	    editor.deleteTimer(i);
	    //delete
        timer.dispose();
        timers.removeElementAt(i);
        /*
         * renumber the remaining timers
         */
        for(int j = 0; j < timers.size(); j++)
        {
            timers.elementAt(j).setText(SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (j + 1)
	                 + " " + editor.findTimerName(timers.elementAt(j).getText()));
        }
        //layout
        overviewComposite.layout(true, true);
        if (timers.size() > 0){
          // Selects the entry before the deleted one, or the new first entry. Deleting index 2 of
          // 3 selects index 1, and deleting index 0 selects the former index 1, now at 0.
          selectTimerLabel(Math.max(i - 1, 0));  
        }
        else
        {
          // With no timers left, the general settings page is shown instead.
          activeWeeklyTimer = -1;
          selectGeneralSettings();
        }
    		break;
    	}
    }

    updateScrolledComposite();
        
  }

  /**
   * Button states and the highlight are updated before the page opens; the holiday and timer
   * selectors follow the same order.
   */
  private void selectGeneralSettings()
  {
    refreshButtonStates(genSettingsLabel);
    refreshLabelSelection(genSettingsLabel);
    openWorkspace(genSettingsLabel);
    
  }
  public void selectHolidayLabel()
  {
    refreshButtonStates(holidayLabel);
    refreshLabelSelection(holidayLabel);
    openWorkspace(holidayLabel);
  }
  /**
   * The index must be a valid entry index; it is stored as the active timer before the page opens.
   */
  public void selectTimerLabel(int index)
  {
  	activeWeeklyTimer = index;
    StyledText label = timers.elementAt(index);
    refreshButtonStates(label);
    refreshLabelSelection(label);
    openWorkspace(label);
  }
  private void updateScrolledComposite()
  {
    // SWT.DEFAULT for both hints gives the preferred size of the whole list.
    Point size = overviewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    scrolledComp.setMinSize(size);
    scrolledComp.layout(true, true);
  }
  /**
   * Custom label area
   */
  private class CLabel extends StyledText 
  {
    public CLabel(Composite parent, int style)
    {
        super(parent, style);
      }
            
      // allows subclassing of the SWT widget
    protected void checkSubclass() 
    {
    }   
   
   		
    //with this, style can be easily refreshed
    public void setText(String string)
    {
        // Setting text also highlights this entry and recomputes the scroll size, so each creation
        // or renumbering changes the highlighted entry.
        super.setText(string);
        refreshLabelSelection(this);
        updateScrolledComposite();
    }
  }
  
public void focusGained(FocusEvent e) 
{
	// Focus only updates the highlight and the buttons; opening a page is left to the mouse and
	// Enter. Focusing the entry that is already highlighted changes nothing.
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

  public void keyTraversed(TraverseEvent e) 
  {
  	if (e.widget instanceof StyledText){
  		StyledText label = (StyledText) e.widget;
  		/*
  		 * Enter opens the workspace of a label not yet opened
  		 */
		  if (e.keyCode == SWT.CR && lastOpenedOverview != label)
		  {
		    openWorkspace(label);
		    // Clearing doit stops Enter from also performing its default traversal.
		    e.doit = false;
		  }		
  	}
  }

  public void dispose()
  {
    // The cursor is owned here and released after the widget tree, including the entries that use
    // it, has been disposed.
    super.dispose();
    if (cursor != null){
      cursor.dispose();
      cursor = null;
    }
  }

  public void keyPressed(KeyEvent e) 
  {
  }

  /**
   * Both the lowercase and uppercase letter codes are accepted. stateMask must be exactly Control,
   * so Ctrl+Shift+C does nothing.
   */
  public void keyReleased(KeyEvent e) 
  {
    //copy   ctrl-c
    if ((e.keyCode == 99 || e.keyCode == 67)
        && e.stateMask == SWT.CONTROL)
    {
      performCopy();
    }
    //paste  ctrl-v
    else if ((e.keyCode == 118 || e.keyCode == 86)
        && e.stateMask == SWT.CONTROL)
    {
      performPaste();
    }
  }

  /**
   * Stores the application's timer for the highlighted entry; when a fixed entry is highlighted,
   * the earlier copy stays in place. The clone is made only at paste time.
   */
  private void performCopy()
  {
    for(int i = 0; i < timers.size(); i++)
    {
      CLabel timer = timers.elementAt(i);
      if (timer == prevSelectedLabel)
      {
        copyTimer = appl.getWeeklyTimer(i);
        break;
      }
    }
  }

  private void performPaste()
  {
    // Pasting needs an earlier copy and fewer than 992 timers; otherwise it does nothing.
    if (copyTimer != null && appl.getWeeklyTimersCount() < 992)
    {
      // The clone has its own program objects, so later edits to the pasted timer's programs leave
      // the source's programs untouched.
      SimpleWeeklyTimer weeklyTimer = copyTimer.clone();
      CLabel timer = createCLabel(overviewComposite,
               SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (timers.size() + 1)
                           + " " + weeklyTimer.getName());
                   
      appl.addWeeklyTimer(weeklyTimer);
      timers.addElement(timer);
      selectTimerLabel(timers.size() - 1);
      //layout
      updateScrolledComposite();

    }
  }
  
 /*
  * creates a label styled as an overview entry
  */
  private CLabel createCLabel(Composite parent, String text)
  {
    // Text is set first, so CLabel.setText highlights the new entry and makes it the tracked
    // selection; the colours set below then draw it unhighlighted again.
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
    // With no caret and editing turned off, the StyledText acts as a label, and its selection
    // colours match the highlight colours.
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
