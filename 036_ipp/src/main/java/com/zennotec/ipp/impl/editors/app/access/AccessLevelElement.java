/*
 * Builds and backs one access-level row in an SWT editor: a check button, a level label, a
 * description text field and a pin text field of up to four characters, all placed in one
 * composite. The fields name, pin, active and waitingTime hold the row's data. The constructor
 * seeds them from the editor's stored data for the same level, open creates the widgets from them,
 * and the listeners write user edits back. Focus events on any of the row's widgets set a shared
 * focused flag and repaint the row, and paintControl then draws a frame. Pin input is held to
 * digits while typing and zero-padded to four digits when focus leaves.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * AccessLevelElement represents one access level row
 * (active flag, description and pin) in the access control editor
 * 
 */
public class AccessLevelElement implements FocusListener,  ModifyListener,SelectionListener,PaintListener ,TraverseListener 
{
	private int level; // Level number
	private String name; // access level name
	private String pin; // pin for this access level
	private Text descriptionText; // control for pin description
	private Text pinCode; // control for pin 
	private boolean active=true; // is active
	private Button activeButton; // control for active check button
	private Color color; // color of the element
	private AccessLevelElement previous; // reference to the old item
	private int waitingTime; // waiting time
	private String descriptionDefaultValue; // default description
	/**
	 * Last all-digit pin text; modifyText restores it when a non-digit is typed.
	 */
	private String pinOldText="0000"; // last valid pin text
	
	/**
	 * Constructor 
	 * @param color
	 * @param level
	 * @param editor
	 */
	public AccessLevelElement(Color color,int level, AccessControlEditor editor)
	{
		this.level=level;
		this.color=color;
		// The editor is null when called from clone, so the lookup is skipped and the defaults
		// stay: active true, name and pin null, waitingTime 0.
		if (editor!=null)
		   previous=editor.getLevelData(level);
		if (previous!=null)
		{
			name=previous.getName();
			pin=previous.getPin();
			active=previous.isActive();
			waitingTime=previous.getWaitingTime();			
		}	
		// Fallback description, for example the localized prefix plus " 3" for level 3; it is used
		// when the description is emptied or the row is activated.
		descriptionDefaultValue=Messages.getString("editors.access.accessLevel")+" "+level;
	}

	/**
	 * Opens an item 
	 * @param parent
	 */
	void open(Composite parent)
	{
		Composite element = new Composite(parent,SWT.NONE);

		// layout
		GridLayout layout = new GridLayout();
		layout.numColumns = 7;
		layout.marginHeight=0;
		layout.verticalSpacing=0;
		layout.horizontalSpacing=0;
		// grid data
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.widthHint = 552;
		gd.heightHint = 32;
		element.setLayoutData(gd);
		// background color
		element.setBackground(color);
		element.setLayout(layout);
		element.addFocusListener(this);
		element.addPaintListener(this);
		
		// Both separator labels share this layout data, giving 1-pixel-wide vertical lines that
		// fill the row height.
		GridData separatorData = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.FILL_VERTICAL);
		separatorData.widthHint = 1;
		separatorData.horizontalIndent = 8;
		
		
		activeButton = new Button(element, SWT.CHECK);
	
		GridData activeData = new GridData();
		activeData.horizontalIndent = 12;
		activeButton.setLayoutData(activeData);
		if (active)
			activeButton.setSelection(true);
		else
			activeButton.setSelection(false);
		activeButton.addSelectionListener(this);
		activeButton.addFocusListener(this);
		activeButton.addTraverseListener(this);
		
		Label accessLabel = new Label(element, SWT.NONE);
		GridData assignmentData = new GridData();
		accessLabel.setText(descriptionDefaultValue);
		accessLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		accessLabel.setBackground(color);
		assignmentData.widthHint = 103;
		assignmentData.horizontalIndent = 8;
		accessLabel.setLayoutData(assignmentData);
		
		Label separator = new Label(element, SWT.NONE);
		separator.setLayoutData(separatorData);
		separator.setBackground(ColorHolder.emptyColor);
		
		
		descriptionText = new Text(element, SWT.NONE);
		GridData descriptionData = new GridData();
		descriptionData.widthHint = 176;
		descriptionData.heightHint = 20;
		descriptionData.horizontalIndent = 5;
		descriptionText.setLayoutData(descriptionData);
		
		
		// Inactive rows leave the description and pin empty and disabled.
		if (active)
		{
			if (name!=null) 
				descriptionText.setText(name);
			descriptionText.setEnabled(true);
		}
		else
		{
			descriptionText.setEnabled(false);
		}

		descriptionText.addFocusListener(this);
		
		Label separator2 = new Label(element, SWT.NONE);
		separator2.setLayoutData(separatorData);
		separator2.setBackground(ColorHolder.emptyColor);
		
		pinCode = new Text(element, SWT.NONE);
		pinCode.setTextLimit(4);
		GridData pinData = new GridData();
		pinData.widthHint = 81;
		pinData.heightHint = 20;
		pinData.horizontalIndent = 5;
		if (active)
		{
			if (pin!=null)
			{
				pinCode.setText(pin+"");
				// Seeding pinOldText with the loaded pin makes a rejected keystroke fall back to
				// it instead of "0000".
				pinOldText=pin+"";
			}
			pinCode.setEnabled(true);
		}
		else
		{
			pinCode.setEnabled(false);
		}
                                     
		pinCode.setLayoutData(pinData);
		pinCode.addFocusListener(this);
		pinCode.addModifyListener(this);
		
		// Level 0 overrides the loaded data after the widgets are built: the row is forced active,
		// all its controls are disabled, name becomes "Guest" and pin becomes null, while the text
		// field shows a localized message.
		if (level==0)
		{
			// this is a guest account, so NO password may be required
			active=true;
			activeButton.setSelection(true);
			
			activeButton.setEnabled(false);
			descriptionText.setText(Messages.getString("editors.access.descriptionText"));
			name="Guest";
			descriptionText.setEnabled(false);
			pinCode.setEnabled(false);
			pin=null;
		}
	}
	

	
	/**
	 * getValue and setValue read and write the same level field as getLevel and setLevel.
	 */
	public int getValue() {
		return level;
	}

	public void setValue(int value) {
		this.level= value;
	}

	/**
	 * One flag for the whole row, set by focus events from the composite, the check button and
	 * both text fields; moving focus inside the row fires lost and then gained, so it ends true.
	 */
	private boolean focused=false;
	/**
	 * Focus event 
	 */
	public void focusGained(FocusEvent e) 
	{
		Object src = e.getSource();
		Composite target=null;
		if (src instanceof Composite)
			target=(Composite)src;
		if (src instanceof Text)
			target=((Text)src).getParent();
		if (src instanceof Button)
			target=((Button)src).getParent();
		
		if (target!=null)
		{
			focused=true;
			// Switching redraw off and back on makes the row repaint, so paintControl shows or
			// removes the frame for the new focused value.
			target.setRedraw(false);
			target.setRedraw(true);
		}
	}

	/**
	 * Focus event 
	 */
	public void focusLost(FocusEvent e) 
	{
		Object src = e.getSource();
		Composite target=null;
		if (src instanceof Composite)
			target=(Composite)src;
		if (src instanceof Text)
			target=((Text)src).getParent();
		if (src instanceof Button)
			target=((Button)src).getParent();
		
		if (target!=null)
		{
			focused=false;
			target.setRedraw(false);
			target.setRedraw(true);
		}		
		// Focus loss on the composite or the check button only clears the highlight; no data is
		// read from them.
		if (src.equals(descriptionText))
		{
			name=descriptionText.getText();
			// An emptied description reverts to the default, so name is never left as "" after
			// editing.
			if (name.equals(""))
			{
				name=descriptionDefaultValue;
				descriptionText.setText(name);
			}
			
		}
		else if (src.equals(pinCode))
		{
			// Left-pads the text to four digits: "7" becomes "00007", which yields "0007", and an
			// empty field yields "0000". setText fires modifyText again, which accepts the digits.
			String str="0000"+pinCode.getText();
			pin = str.substring(str.length()-4);
			pinCode.setText(pin);			
		}
	}

	/**
	 * On modify 
	 */
	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if (src==pinCode)
		{
			String changedText=pinCode.getText();
			int length=changedText.length();
			// On the first non-digit the text reverts and the caret moves to that index; for
			// example, typing "12a" restores the old pin with the caret at 2. The nested
			// modifyText call from setText sees only digits and keeps pinOldText.
			for (int index=0; index<length; index++)
			{
				if (!Character.isDigit(changedText.charAt(index)))
				{
					pinCode.setText(pinOldText);
					pinCode.setSelection(index);
					return;
				}
			}
			// Only all-digit text is remembered here; pin itself is updated only when focus
			// leaves.
			pinOldText=changedText;
		}
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isActive() {
		return active;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		//	not used
	}

	/**
	 * selection action
	 */
	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
		if (src.equals(activeButton))
		{
			activeAction(activeButton.getSelection());
		}
	}
	
	/**
	 * Active action
	 * @param selected
	 */
	private void activeAction(boolean selected)
	{
		if (selected)
		{
			active = true;
			pinCode.setEnabled(true);
			// Activating discards any earlier values and resets the pin to "0000" and the
			// description to the default.
			pin="0000";
			pinCode.setText(pin);
			descriptionText.setEnabled(true);
			name=descriptionDefaultValue;
			descriptionText.setText(name);
		}
		else
		{
			active = false;
			// Deactivating stores empty strings rather than null; the cleared pin text passes
			// through modifyText and sets pinOldText to "".
			pin="";
			pinCode.setText(pin);	
			name="";
			descriptionText.setText(name);
			pinCode.setEnabled(false);
			descriptionText.setEnabled(false);
		}		
	}
	
	/**
	 * clone
	 */
	@Override
	public AccessLevelElement clone() 
	{
		// Only the data fields are copied and previous stays null; the copy has no widgets until
		// open is called on it, and the listeners use those widgets.
		AccessLevelElement copy = new AccessLevelElement(this.color,this.level,null);
		copy.name = name;
		copy.pin = pin;
		copy.active = active;
		copy.waitingTime = waitingTime;
		return copy;
	}

	public void setEditor(AccessControlEditor editor) 
	{
		// not used		
	}

	public int getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(int waitingTime) {
		this.waitingTime = waitingTime;
	}

	/**
	 * paint control event executed when the form
	 * should be redrawn
	 */
	public void paintControl(PaintEvent e) 
	{
		Object src = e.getSource();
		if (src instanceof Composite)
		{
			Composite comp = (Composite) src;
			// The frame is two dark-blue rectangles at the edge and a white one inside them; for a
			// 552x32 row the outer rectangle spans 0,0 to 551,31.
			if (focused)
			{
				GC gc = e.gc;
		        int x = 0;
		        int y = 0;
		        int width = comp.getSize().x;
		        int height = comp.getSize().y;
				gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
				gc.drawRectangle(x, y, width - 1, height - 1);
				gc.drawRectangle(x + 1, y + 1, width - 3, height - 3);
				gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				gc.drawRectangle(x + 2, y + 2, width - 5, height - 5);
				
			}
		}
		
	}
	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) 
	{
		// Only the field changes; the widgets keep their current state until open is called again.
		this.active = active;
	}	
	 
	@Override
	public String toString()
	{
		return super.toString()+"\n"+"\t {active = "+active+", name = "+name+", pin = "+pin+" }";
		
	}

	/**
	 * Key Traversal: Enter toggles the active check button
	 */
	public void keyTraversed(TraverseEvent e) 
	{
		// Only activeButton registers this listener. Enter flips its selection and applies
		// activeAction, and doit=false stops Enter from also moving focus.
		if (e.widget instanceof Button)
		{
			Button button = (Button)e.widget;
			if (e.keyCode == SWT.CR)
			{
				boolean selection = button.getSelection();
				activeButton.setSelection(!selection);
				activeAction(!selection);				
				e.doit = false;
			}
		}
	}	
}
