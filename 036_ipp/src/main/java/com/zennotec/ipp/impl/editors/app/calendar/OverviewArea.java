/*
 * Shows two read-only StyledText entries inside a scrollable expand panel and uses them as
 * navigation links for the calendar editor: a mouse press, a double-click or Enter opens either
 * the general settings or the calendar overview through the editor. One instance listens to both
 * entries for mouse, focus, traversal and selection events. focusGained inverts the colours of the
 * focused entry and restores the previous one, so only one entry shows as selected at a time. The
 * panel owns an arrow cursor, which dispose releases.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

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

public class OverviewArea extends DefaultExpandComposite
	                      implements MouseListener,
	                                 ControlListener,
	                                 FocusListener,
	                                 TraverseListener,
	                                 SelectionListener
{
	
	private CalendarEditor editor;
	private StyledText genSettingsLabel;
	private StyledText calOverviewLabel;
	/**
	 * Entry currently drawn with inverted colours; null until the first focus event.
	 */
	private StyledText prevSelectedLabel;
	private ScrolledComposite scrolledComp;
	private Composite overviewComposite;
	/**
	 * Entry last passed to openWorkspace; Enter on this same entry is ignored.
	 */
	private StyledText lastOpenedOverview;
	/**
	 * Created in the constructor, so this panel disposes it.
	 */
	private Cursor cursor;
	
	public OverviewArea(Composite parent, CalendarEditor editor)
	{
		super(parent);
		this.editor = editor;
		// Uses the editor's display, so editor must not be null here.
		this.cursor = new Cursor(editor.getDisplay(),SWT.CURSOR_ARROW);
		initGUI();
	}
	
	protected void init() {
		super.init();
	}
	
	/**
	 * Builds a ScrolledComposite holding a content composite with the two entries, all with zero
	 * margins, so only the entries' own indents separate them from the panel edge.
	 */
	private void initGUI()
	{
		scrolledComp = new ScrolledComposite(expandComposite,
                SWT.V_SCROLL | SWT.H_SCROLL);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;     
        layout.marginLeft = 0;   
        layout.marginRight = 0; 		
        scrolledComp.setLayout(layout);
        scrolledComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		overviewComposite = new Composite(scrolledComp, SWT.NONE);
		layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;		
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		genSettingsLabel = new StyledText(overviewComposite, SWT.NONE);
		genSettingsLabel.setText(Messages.getString("editors.calendar.settings"));
		genSettingsLabel.setBackground(ColorHolder.libraryBackgroundColor);
		genSettingsLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		genSettingsLabel.setEditable(false);
		// No caret and inverted selection colours, so any text selection looks like the focus
		// highlight.
		genSettingsLabel.setCaret(null);
		genSettingsLabel.setSelectionBackground(ColorHolder.textColor);
		genSettingsLabel.setSelectionForeground(ColorHolder.libraryBackgroundColor);
		
		GridData gd = new GridData();		
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		gd.widthHint = 260;
		genSettingsLabel.setLayoutData(gd);
		
		genSettingsLabel.addMouseListener(this);
		genSettingsLabel.addFocusListener(this);
		genSettingsLabel.addTraverseListener(this);
		genSettingsLabel.addSelectionListener(this);
		genSettingsLabel.setCursor(cursor);
		
		calOverviewLabel = new StyledText(overviewComposite, SWT.NONE);
		calOverviewLabel.setText(Messages.getString("editors.calendar.calOverview"));
		calOverviewLabel.setBackground(ColorHolder.libraryBackgroundColor);
		calOverviewLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		calOverviewLabel.setEditable(false);
		calOverviewLabel.setCaret(null);
		calOverviewLabel.setSelectionBackground(ColorHolder.textColor);
		calOverviewLabel.setSelectionForeground(ColorHolder.libraryBackgroundColor);
		
		// Same settings as the first entry, in a GridData instance of its own.
		gd = new GridData();
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		gd.widthHint = 260;
		calOverviewLabel.setLayoutData(gd);
		
		calOverviewLabel.addMouseListener(this);
		calOverviewLabel.addFocusListener(this);
		calOverviewLabel.addTraverseListener(this);
		calOverviewLabel.addSelectionListener(this);
		calOverviewLabel.setCursor(cursor);
		
		scrolledComp.setContent(overviewComposite);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		// The minimum size is the content's preferred size, so scroll bars appear once the panel
		// becomes smaller than the two entries.
		scrolledComp.setMinSize(overviewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComp.addControlListener(this);
	}
	

	/**
	 * A double-click in a StyledText selects a word, so the range is reset after opening; the
	 * mouseDown before it has already opened the same workspace once.
	 */
	public void mouseDoubleClick(MouseEvent e)
	{
		if(e.getSource() instanceof StyledText)
		{
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
			label.setSelectionRange(0, 0);
		}
	}

	
	public void mouseDown(MouseEvent e)
	{
		if(e.getSource() instanceof StyledText)
		{
			StyledText label = (StyledText) e.widget;
			openWorkspace(label);
		}
	}
	
	/**
	 * Only the two known entries call into the editor, but any entry passed in is still recorded
	 * as the last one opened.
	 */
	private void openWorkspace(StyledText label)
	{
		if(label == genSettingsLabel)
		{
			editor.openGeneralSettings();
		}
		else if(label == calOverviewLabel)
		{
			editor.openCalendarOverview();
		}
		lastOpenedOverview = label;
	}
	
	public void mouseUp(MouseEvent e){}

	/**
	 * Opens the calendar overview and forces focus onto its entry, which triggers focusGained to
	 * highlight it.
	 */
	public void setInitTab()
	{
		openWorkspace(calOverviewLabel);
		calOverviewLabel.forceFocus();
	}
	
	public void controlMoved(ControlEvent e) {}


	/**
	 * Sets each scroll bar's page increment to the visible client size, so paging moves by one
	 * full view; events from other sources are ignored.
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

	/**
	 * Refocusing the highlighted entry returns early; otherwise the new entry gets the text colour
	 * as background, and the previous one gets its normal colours back and its selection cleared.
	 */
	public void focusGained(FocusEvent e)
	{
		if(e.widget instanceof StyledText)
		{
			StyledText selected = (StyledText) e.widget;
			
			if(selected == prevSelectedLabel)
			{
				return;
			}
			
			selected.setBackground(ColorHolder.textColor);
			selected.setForeground(ColorHolder.libraryBackgroundColor);
			
			if(prevSelectedLabel != null)
			{
				prevSelectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
				prevSelectedLabel.setForeground(ColorHolder.textColor);
				prevSelectedLabel.setSelection(0,0);
			}
	
			prevSelectedLabel = selected;
		}
	}

	public void focusLost(FocusEvent e) {}


	/**
	 * Enter opens the entry's workspace unless it is the one opened last, and clearing doit stops
	 * the key from moving focus; other keys traverse normally.
	 */
	public void keyTraversed(TraverseEvent e)
	{
		if(e.widget instanceof StyledText)
		{
			StyledText label = (StyledText) e.widget;
			if(e.keyCode == SWT.CR && lastOpenedOverview != label)
			{
			    openWorkspace(label);
			    e.doit = false;
			}
		}
	}
	
	/**
	 * Releases the cursor after the widget tree and nulls it, so a second call does not dispose it
	 * again.
	 */
	public void dispose()
	{
		super.dispose();
		if (cursor!=null)
		{
			cursor.dispose();
			cursor=null;
		}
	}

	
	
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e)
    {
        // Collapses any selection at once, so the entries never keep highlighted text.
        if(e.getSource() instanceof StyledText)
        {
            StyledText label = (StyledText) e.widget;
            label.setSelectionRange(0, 0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }
}
