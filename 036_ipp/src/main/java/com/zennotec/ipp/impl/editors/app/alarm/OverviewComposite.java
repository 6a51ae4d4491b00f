/*
 * Builds a side panel with three section labels (general settings, objects, contacts), eight
 * message-circuit labels between two separators, and a toolbar with one edit button, and keeps one
 * label highlighted as the current selection. Mouse handlers move the highlight through
 * selectedLabel and track the chosen circuit in circleIndex, while a double click hands the label
 * text to the AlarmEditor. Renaming a circuit places a Text over its label, and losing focus
 * writes the typed name back to the label and to labelNames, which getCircuitNames exposes.
 * Circuit names are first read from the panel's CPResourceManager in initMsgCircuits, which needs
 * init to have created the eight labels.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.library.util.DefaultExpandComposite;
import com.zennotec.ipp.library.util.ToolBarView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;

public class OverviewComposite extends DefaultExpandComposite 
implements ControlListener,SelectionListener,MouseListener,FocusListener,KeyListener{

	
	/**
	 * Scrolls overviewComposite; its resize events feed controlResized, which adjusts the scroll
	 * page increments.
	 */
	private ScrolledComposite allTreesComposite;
	private Composite overviewComposite;
	private ToolBarView toolbarView;
	
	private Label objects;
	private Label contacts;
	private Label generalSettings;
	
	private Button editButton;
	private String prevSelected;
	
	private AlarmEditor editor;

	public OverviewComposite(Composite parent, AlarmEditor editor) {
		super(parent);
		
		this.editor = editor;
		
		// Needs messageCircles already built by init, since initMsgCircuits writes into each of
		// the eight labels.
		initMsgCircuits();
	}

	/**
	 * Height in pixels passed to the toolbar composite through setSize in init.
	 */
	private static int footBarHeight=10;
	/**
	 * Circuit names by slot 0 to 7, as read from the resource manager or typed into the rename
	 * field; an entry stays null when no name is stored.
	 */
	private String[] labelNames=new String[8];
	
	private Label[] messageCircles; 
	protected void init() {
		super.init();

		messageCircles=new Label[8];
		
		// Trees Composite & Overview Label Composite
		allTreesComposite = new ScrolledComposite(expandComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		allTreesComposite.setLayout(layout);
		allTreesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Labels Composite
		overviewComposite = new Composite(allTreesComposite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		// This GridData object is shared by the general settings and objects labels, so a change
		// to it affects both.
		GridData gd=new GridData();
			gd.horizontalIndent = 4;
			gd.verticalIndent = 2;
			gd.widthHint=260;
		generalSettings = new Label(overviewComposite, SWT.NONE);
		generalSettings.setBackground(ColorHolder.libraryBackgroundColor);
		generalSettings.setText(Messages.getString("editors.GeneralSettings"));
		generalSettings.addMouseListener(this);
		generalSettings.setLayoutData(gd);
			
		
			
		objects = new Label(overviewComposite, SWT.NONE);
		objects.setBackground(ColorHolder.libraryBackgroundColor);
		objects.setText(Messages.getString("editors.Objects"));
		objects.addMouseListener(this);
		objects.setLayoutData(gd);
		
		Label sep=new Label (overviewComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd=new GridData();
			gd.horizontalIndent = 4;
			gd.widthHint=260;
		sep.setLayoutData(gd);
		
		// One GridData with a 15-pixel height hint is shared by all eight circuit labels.
		gd=new GridData();
		gd.horizontalIndent = 4;
		gd.verticalIndent = 2;
		gd.widthHint=260;
		gd.heightHint=15;
		//adding all message circles labels:
		for (int i=0; i<8; i++){  				

			messageCircles[i] = new Label(overviewComposite,SWT.NONE);
			// The index stored under the key "index" lets the mouse and focus handlers map a label
			// back to its slot in messageCircles and labelNames.
			messageCircles[i].setData("index",new Integer(i));
			messageCircles[i].setBackground(ColorHolder.libraryBackgroundColor);
			messageCircles[i].setLayoutData(gd);
			messageCircles[i].addMouseListener(this);
			// Only circuit labels get the focus listener, so focusGained can rely on the "index"
			// data being present.
			messageCircles[i].addFocusListener(this);
		}
		sep=new Label (overviewComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd=new GridData();
			gd.horizontalIndent = 4;
			gd.verticalIndent = 2;
			gd.widthHint=260;
		sep.setLayoutData(gd);

		contacts = new Label(overviewComposite, SWT.NONE);
		contacts.setText(Messages.getString("editors.alarm.contacts"));
		contacts.setBackground(ColorHolder.libraryBackgroundColor);
		
		// Contacts starts as the selected label without being highlighted; the first click on
		// another label resets its colours in mouseDown.
		selectedLabel = contacts; 
		
		gd=new GridData();
			gd.horizontalIndent = 4;
			gd.verticalIndent = 2;
			gd.widthHint=260;
		contacts.setLayoutData(gd);
		contacts.addMouseListener(this);
		allTreesComposite.setContent(overviewComposite);
		allTreesComposite.setExpandHorizontal(true);
		allTreesComposite.setExpandVertical(true);
		allTreesComposite.addControlListener(this);

		// The width of the expand composite's parent at this moment sets the initial toolbar
		// width.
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
		editButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_edit_def.png", null));
		editButton.addSelectionListener(this);
	}


	/**
	 * Reads the names of the message circuits and shows them on their labels.
	 */
	private void initMsgCircuits() {
		AlarmApplication appl=editor.getApplication();
		IGenericContainer container=appl.getParent();
		while(container!=null && (!(container instanceof IPanel))){
			// Climbs the container chain to the first IPanel, whose resource manager holds the
			// circuit names.
			container=container.getParent();
		}
		CPResourceManager r=CPResourceManager.getInstance((IPanel)container);
		for(int i=0; i<8; i++){
			// Keys are 1-based: slot 0 reads "Circuit1.Name" and slot 7 reads "Circuit8.Name".
			labelNames[i]=r.get(appl,"Circuit"+(i+1)+".Name");
			// A circuit without a stored name shows an empty label.
			messageCircles[i].setText(labelNames[i]==null ? "" : labelNames[i]);
		}
	}

	public void controlMoved(ControlEvent e) {
	}

	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				// Page up or down then scrolls by one full visible height or width; for example, a
				// 300-pixel-high client area pages by 300 pixels.
				verticalBar.setPageIncrement(clientArea.height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(clientArea.width);
			}
		}

	}


	public void editAction() {
		// Does nothing unless a circuit is chosen.
		if(circleIndex!=-1){
			Label circle=messageCircles[circleIndex];
			Rectangle bounds=circle.getBounds();
		
			// The Text is a sibling of the label in overviewComposite and takes exactly the
			// label's bounds, so it covers the label.
			Text text=new Text(circle.getParent(),SWT.BORDER | SWT.SINGLE);
			String str=circle.getText();
			text.setText(str);
			text.forceFocus();
			text.setSelection(str.length()+1);
			text.setLocation(bounds.x, bounds.y);
			text.setBounds(bounds);
			// moveAbove(null) puts the label first in the child order, then the Text is placed
			// above it so the field is drawn over the label; focusLost restores the label's
			// position.
			circle.moveAbove(null);
			text.moveAbove(circle);
			text.addFocusListener(this);
			text.addKeyListener(this);
			// The slot index under key "i" tells focusLost which label and labelNames entry to
			// update.
			text.setData("i",new Integer(circleIndex));
		}
	}


	/**
	 * 
	 * @return the instance of {@link ToolBarView} for {@link OverviewComposite}
	 */
	public ToolBarView getToolBar() {
		return toolbarView;
	}


	/**
	 * Only toggles the edit button; super.setEnabled is not called, so the labels stay active.
	 */
	public void setEnabled(boolean enabled){
		setEditEnabled(enabled); 
	}
	
	/**
	 * Enables or disables edit button depending on given boolean
	 * @param enabled
	 */
	public void setEditEnabled(boolean enabled){

		if (editButton != null)
		{
			boolean butEnabled = editButton.getEnabled();
			// Calls setEnabled only when the requested state differs from the current one.
			if ( (butEnabled && (!enabled)) || ((!butEnabled) && enabled) )
				editButton.setEnabled(enabled);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e){
	}

	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		// The edit button opens the rename field for the chosen circuit.
		if(source==editButton){
			editAction();
		}

	}

	/**
	 * Set by each mouseDown and cleared by a double click, so the release ending a double click
	 * does not open the rename field.
	 */
	private boolean allowRename=false;
	/**
	 * Label selected when the current press began; mouseUp starts a rename only if the released
	 * label was already selected before this press.
	 */
	private Label beforeMouseDown=null; 
	
	public void mouseDoubleClick(MouseEvent e) {
		allowRename=false;
		if(e.getSource() instanceof Label){
			Label label=(Label)e.widget;
			// The editor receives the label's visible text, so a renamed circuit is reported under
			// its new name.
			editor.selectLabel(label.getText());
		}
	}

	public void mouseDown(MouseEvent e) {
		allowRename=true;
		beforeMouseDown=selectedLabel;
		if(e.getSource() instanceof Label){
			Label label=(Label)e.widget;
			// Pressing the already selected label changes no colours, but beforeMouseDown still
			// equals it, which lets mouseUp start a rename.
			if (selectedLabel==label){
				if(label.getData("index")!=null){
					if(((Integer)label.getData("index")).intValue()==circleIndex){
					
					}
				}
				return;
			}
			// Unhighlights the previously chosen circuit and clears circleIndex, so clicking a
			// section label leaves no circuit chosen.
			if(circleIndex!=-1){
				messageCircles[circleIndex].setBackground(ColorHolder.libraryBackgroundColor);
				messageCircles[circleIndex].setForeground(ColorHolder.textColor);
				circleIndex=-1;
			}
			// A label may not take focus, so a circuit label sets circleIndex itself.
			label.forceFocus();
			if (label.getData("index") != null) {
				circleIndex = ((Integer) label.getData("index")).intValue();
			}
			// Records the text of the last pressed label for getPrevSelected.
			prevSelected=label.getText();
			// selectedLabel is null after focusGained has run for a circuit label, so only the new
			// label needs highlighting here.
			if (selectedLabel==null)
			{
				label.setBackground(getSelectionColor());
				label.setForeground(ColorHolder.libraryBackgroundColor);				
				selectedLabel=label;
				return;
			}


			// Highlights the new label, restores the old one's colours, then makes the new one
			// current.
			label.setBackground(getSelectionColor());
			label.setForeground(ColorHolder.libraryBackgroundColor);
			selectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
			selectedLabel.setForeground(ColorHolder.textColor);
			selectedLabel = label;
		}
	}

	public void mouseUp(MouseEvent e) {
		if(e.getSource() instanceof Label){
			Label label=(Label)e.widget;
			// Example: a first press on circuit 3 selects it while beforeMouseDown is another
			// label, so the release does nothing; a second press finds beforeMouseDown equal to
			// circuit 3 and circleIndex 3, so the release opens the rename field.
			if(beforeMouseDown==label) {
				if(label.getData("index")!=null){
					if((((Integer)label.getData("index")).intValue()==circleIndex)){
						if (allowRename){
							editAction();
							allowRename=false;
						}
					}
				}
			}
		}
	}

	public String getPrevSelected() {
		return prevSelected;
	}

	public void setPrevSelected(String prevSelected) {
		this.prevSelected = prevSelected;
		// Highlights whichever section label has this text and restores the other two; a text
		// matching none, such as a circuit name, changes no colours, a null argument throws
		// NullPointerException, and selectedLabel is never updated here.
		if(prevSelected.equals(generalSettings.getText())){
			
			generalSettings.setBackground(getSelectionColor());
			generalSettings.setForeground(ColorHolder.libraryBackgroundColor);
			
			contacts.setBackground(ColorHolder.libraryBackgroundColor);
			contacts.setForeground(ColorHolder.textColor);
			
			objects.setBackground(ColorHolder.libraryBackgroundColor);
			objects.setForeground(ColorHolder.textColor);
			
		}else if(prevSelected.equals(contacts.getText())){
			
			contacts.setBackground(getSelectionColor());
			contacts.setForeground(ColorHolder.libraryBackgroundColor);
			
			objects.setBackground(ColorHolder.libraryBackgroundColor);
			objects.setForeground(ColorHolder.textColor);
			
			generalSettings.setBackground(ColorHolder.libraryBackgroundColor);
			generalSettings.setForeground(ColorHolder.textColor);
			
			
		}else if(prevSelected.equals(objects.getText())){
			
			objects.setBackground(getSelectionColor());
			objects.setForeground(ColorHolder.libraryBackgroundColor);
			
			contacts.setBackground(ColorHolder.libraryBackgroundColor);
			contacts.setForeground(ColorHolder.textColor);
			
			generalSettings.setBackground(ColorHolder.libraryBackgroundColor);
			generalSettings.setForeground(ColorHolder.textColor);
			
		}
	}

	public Label getGeneralSettings() {
		return generalSettings;
	}

	public Label getObjects() {
		return objects;
	}
	
	public Label getContacts() {
		return contacts;
	}
		/**
		 * Currently highlighted label, or null after focusGained has moved the highlight to a
		 * circuit label.
		 */
		private Label selectedLabel;

	/**
	 * Slot 0 to 7 of the chosen circuit label, or -1 when none is chosen; editAction and the
	 * rename check in mouseUp depend on it.
	 */
	int circleIndex=-1;

	private Color selectionColor;

	/**
	 * Creates the colour lazily and again whenever the previous one was disposed; each creation
	 * registers a listener that disposes that colour together with overviewComposite.
	 */
	private Color getSelectionColor() {
		if (selectionColor == null || selectionColor.isDisposed()) {
			final Color color = new Color(null,10,36,106);
			selectionColor = color;
			overviewComposite.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					color.dispose();
				}
			});
		}
		return selectionColor;
	}
	
	public void focusGained(FocusEvent e) {
		// Clears the section highlight and the old circuit highlight, then marks the focused
		// circuit label as chosen.
		if(e.widget instanceof Label){
			
			if(selectedLabel!=null){
				selectedLabel.setBackground(ColorHolder.libraryBackgroundColor);
				selectedLabel.setForeground(ColorHolder.textColor);
				selectedLabel=null;
			}
			if(circleIndex!=-1){
				messageCircles[circleIndex].setBackground(ColorHolder.libraryBackgroundColor);
				messageCircles[circleIndex].setForeground(ColorHolder.textColor);
			}
			circleIndex=((Integer)e.widget.getData("index")).intValue();
			((Label)e.widget).setBackground(getSelectionColor());
			((Label)e.widget).setForeground(ColorHolder.emptyColor);
			
		}
	}

    public void focusLost(FocusEvent e) {
    	if(e.getSource() instanceof Text){
    		Text text=(Text)e.widget;
    		// Restores the label's place in the child order that editAction changed: slots 0 to 6
    		// go back above their successor, and slot 7 goes below slot 6.
    		int i=((Integer)text.getData("i")).intValue();
			if (i!=7)
				messageCircles[i].moveAbove(messageCircles[i+1]);
			else
				messageCircles[i].moveBelow(messageCircles[6]); 
			// The typed text becomes both the label text and the stored circuit name; disposing
			// the Text uncovers the label.
			String str=text.getText();
			messageCircles[i].setText(str);
			labelNames[i]=str;
			text.dispose();
    	}
	}

	public String[] getCircuitNames(){
		// Returns the live array, so later renames are visible to the caller, and changes the
		// caller makes alter this panel's names.
		return labelNames;
	}
	public void keyPressed(KeyEvent e) {
		// Enter moves focus to the edit button, which makes the Text lose focus and commits the
		// name in focusLost.
		if(e.keyCode==SWT.CR){
			editButton.forceFocus();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

}
