package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.text.PTextField;

import java.util.StringTokenizer;

/**
 * A text field holding an int between minValue and maxValue, with down and up arrow buttons beside
 * it. Page up and page down step by blockIncrement, arrow keys and buttons step by unitIncrement,
 * and with loop set a step past one bound wraps to the other.
 */
public class PScrollNumberField extends PPanel implements KeyListener, FocusListener, ActionListener
{	
	/** Property name fired by PScrollNumberField.setColumns.*/
    public static final String COLUMNS = "columns";
    /** Property name fired by PScrollNumberField.setEnabled.*/
    public static final String ENABLED = "enabled";
    /** Property name fired by PScrollNumberField.setLoop.*/
    public static final String LOOP = "loop";
    /** Property name fired by PScrollNumberField.setText.*/
    public static final String TEXT = "text";

    /** The Block Increment*/
    public static final int BLOCK_INCREMENT = 10;
    /** The Maximum Changed*/
    public static final int MAXIMUM_CHANGED = 100;
    /** The Minimum Changed*/
    public static final int MINIMUM_CHANGED = -100;   
    /** The Unit Increment*/
    public static final int UNIT_INCREMENT = 1;
    /** The Value Changed*/
    public static final int VALUE_CHANGED = 1;
    /** The Unit Increment Changed*/
    public static final int UNIT_INCREMENT_CHANGED = 2;
    

    /** The current value*/
	protected int value = 0;
	/** The maximum value*/
	protected int maxValue = Integer.MAX_VALUE;
	/** The minimum value*/
	protected int minValue = Integer.MIN_VALUE;
		
	/** The block increment*/
    protected int blockIncrement = BLOCK_INCREMENT;
	/** The unit increment*/
    protected int unitIncrement = UNIT_INCREMENT;
	/** The loop status*/
    protected boolean loop = false;
    
    /** The arrow buttons*/
	protected PArrowButton theUpButton, theDownButton;
	/** The TextField*/
	protected PTextField textField;
	
	/** Delimiter*/
	private static final String delim = "-";
    /** Cached ChangeListener class used as the listener list key*/
    static Class changeListenerClass;
 
	/**Constructor*/
    public PScrollNumberField()
	{
		// Four columns are used when no width is given.
		this(4);		
	}
	
	/** Constructor
	 * @param columns columns in the text filed	*/
	public PScrollNumberField(int columns)
	{
		initScrollField(columns);
	}
	    
	/** Adds and initializes the components on the screen
	 * @param columns columns in the text field	 */
	private void initScrollField(int columns)
	{
		this.textField = new PTextField(columns);
		this.theDownButton = new PArrowButton(7);
		this.theUpButton = new PArrowButton(3);	
		this.theUpButton.addActionListener(this);
		this.theDownButton.addActionListener(this);
		
		// Enter and Escape are then handled in actionPerformed through the ACTION_ENTER and
		// ACTION_ESCAPE commands.
		this.textField.setCapturesEscape(true);
        this.textField.setCapturesEnter(true);
        this.textField.addFocusListener(this);
        this.textField.addActionListener(this);
        // Keeps the shown text in step with the initial value of 0 before any setValue call.
        this.textField.setText(Integer.toString(value));
       
        this.textField.addKeyListener(this);
        
        this.textField.setInputSelectableMode(2);
        
        // the panel takes over the text field's border
        setBorder(this.textField.getBorder());
        // Cleared so the border is drawn once, around the panel that also holds the buttons.
        this.textField.setBorder(null);
        
        setLayout(new BorderLayout());
        add(this.textField, "Center");        
	
        PComponent pc = new PPanel(new BorderLayout());
        // Inside the east panel the down button sits left of the up button.
        pc.add(this.theUpButton, "East");
        pc.add(this.theDownButton, "West");
        add(pc, "East");
	}	
	
	/** Gets the current value
	 * @return the current value	 */
	public int getValue()
	{
		return this.value;
	}

	/** Sets the current value, clamped to the minimum and maximum
	 * @param value the new value	 */	
	public void setValue(int value)
	{
		// Out-of-range input is clamped, never rejected: with bounds 0..10, setValue(15) stores
		// 10.
		if (value < this.minValue)
			value = this.minValue;
		if (value > this.maxValue)
			value = this.maxValue;
		// Button state is computed from the clamped value before the text and field are updated.
		adjustButtons(value);
		this.textField.setText(Integer.toString(value));
        this.value = value; 
		// Fired on every call, even when the value is unchanged, and oldValue is always -1, so
		// listeners must not rely on it.
		fireChangeEvent(VALUE_CHANGED, -1, value);
	}
	
	/** Adjusts the buttons 
	 * @param value the current value	 */
	protected void adjustButtons(int value)
	{
		boolean b = this.isEnabled();
		// At a bound the matching button is disabled unless loop is set. A disabled component
		// disables both buttons.
		this.theDownButton.setEnabled(b && (this.loop || value > this.minValue));
		this.theUpButton.setEnabled(b && (this.loop || value < this.maxValue));
	}

	/** Returns the maximum permissible value
	 * @return the maximum permissible value	 */
	public int getMaximum()
	{
		return maxValue;
	}

	/** Sets the maximum permissible value
	 * @param maximum - the new maximum value	 */	
	public void setMaximum(int maximum)
	{
		// A maximum below the current minimum is ignored without an event. A maximum equal to the
		// minimum is accepted.
		if(maximum < this.minValue)	
            return;
        
        int old = this.maxValue;
        this.maxValue = maximum;
        if(this.maxValue < this.value)
        {
            // Listeners see the VALUE_CHANGED event from the clamp before MAXIMUM_CHANGED.
            setValue(this.maxValue);
        }
        else
        	adjustButtons(this.value);
        
        fireChangeEvent(MAXIMUM_CHANGED, old, maximum);

	}

	/** Returns the minimum possible value
	 * @return the minimum value	 */
	public int getMinimum()
	{
		return this.minValue;
	}

	/** Sets the minimum possible value
	 * @param minimum - the new minimum value	 */	
	public void setMinimum(int minimum)
	{
		// A minimum above the current maximum is ignored without an event.
		if (minimum > this.maxValue)	
            return;
        
        int old = this.minValue;
        this.minValue = minimum;
        
        if (this.minValue > this.value)  
        {
            // Listeners see the VALUE_CHANGED event from the clamp before MINIMUM_CHANGED.
            setValue(minimum);          
        }
        else
        	adjustButtons(this.value);
        
        fireChangeEvent(MINIMUM_CHANGED, old, minimum);	
	}
	
	/** Gets the unit increment, used when pressing the up and down
	 * arrow keys
	 * @return the unit increment, used when pressing the up and down arrow keys	 */
	public int getUnitIncrement(){
		return this.unitIncrement;
	}
	
	/** Sets the unit increment, used when pressing the up and down
	 * arrow keys
	 * @param increment the new unit increment, used when pressing the up and down arrow keys */
	public void setUnitIncrement(int increment)
	{    
        int old = this.unitIncrement;
        // No range check: zero or negative increments are stored as given.
        this.unitIncrement = increment;   
        // Reported with its own type, carrying the old and new increments.
        fireChangeEvent(UNIT_INCREMENT_CHANGED, old, this.unitIncrement);   	
	}
	
	/** Gets the loop status*/
	public boolean isLoop()
	{
		return this.loop;
	}
	
	/** Sets the loop status
	 * @param loop the loop status	 */
	public void setLoop(boolean loop)
	{
        boolean old = this.loop;
        this.loop = loop;     
        
        // Button states are recomputed here so they follow the new loop setting at once.
        adjustButtons(this.value);
        firePropertyChange(LOOP, old, this.loop);
	}	
	
	/** Enables or disables the component together with its text field and buttons.
	 * @param enabling used to determine whether to enable or disable the component */
	public void setEnabled(boolean enabling)
	{       
		// Repeating the current state fires no event.
		if(isEnabled() == enabling)
            return;
        
        super.setEnabled(enabling);
       
        // Fired before the text field and buttons are updated.
        firePropertyChange(ENABLED, !enabling, enabling);
        this.textField.setEnabled(enabling);
        // Editing is tied to enabling, so a disabled field also refuses typed input.
        this.textField.setEditable(enabling);
        adjustButtons(this.value);
	}	    
		
    /** Handles page up/down and arrow up/down keys
	 * @param e the key pressed */
    public void keyPressed(KeyEvent e)
    {
        // Keys pressed with any modifier, and all keys while disabled, are left to the text field.
        if(!isEnabled() || (e.getModifiers() != 0)) 
            return;
        
        switch(e.getKeyCode())
        {
        case 33: // page up
            {
                upValue(blockIncrement);
                // Consumed so the step key is not processed further.
                e.consume();
            }
            break;
        
        case 34: // page down
            {
                downValue(blockIncrement);
                e.consume();
            }
            break;
        
        case KeyEvent.M_VK_UP: // arrow up
            {
                upValue();
                e.consume();
            }
            break;
        
        case KeyEvent.M_VK_DOWN: // arrow down
            {
                downValue();
                e.consume();
            }
            break;
        }    	 
    }	    

    /** Not used*/
    public void keyReleased(KeyEvent ke)
    {
    }
    
    /** Not used*/
    public void keyTyped(KeyEvent ke) 
    {
    }
    
    /** Selects all the text*/
    public void selectAll()
    {
        this.textField.selectAll();
    }
	
	/** Setter for the text component
	 * @param newText the new text. */
    public void setText(String newText)
    {
        String oldValue = this.textField.getText();
        // Only the text changes. The numeric value is taken from it on Enter, on focus loss or at
        // the next step.
        this.textField.setText(newText == null ? "" : newText);
        firePropertyChange(TEXT, oldValue, newText == null ? "" : newText);
    }
	
    /** Increments the current value by unitIncrement*/
    public void upValue()
    {	
        upValue(this.unitIncrement);        
    }	
    
    /** Increments the current value by the specified increment
	 * @param incrementValue value to increment by */
    public void upValue(int incrementValue)
    {	
        // Steps from the typed text, so uncommitted edits are the starting point. Text that cannot
        // be parsed falls back to the stored value.
        String value = this.textField.getText().trim();
        int current;
        try
        {
            current = parseInput(value);
        }
        catch(Exception ex)
        {
            current = this.value;
        }
         
        int newValue=0;         
               
		if (this.loop)
		{
            // Overshoot past the maximum wraps to the minimum plus the overshoot. With bounds
            // 0..10, 9 + 3 gives 2, and 10 + 3 gives exactly the increment, so it becomes 0.
            int result = (current + incrementValue) - this.maxValue;
            if(result > 0)
            {
                if(result == incrementValue)
                    newValue = this.minValue;
                else
                    newValue = this.minValue + result;
            }
            else
            {
                if(result == 0)
                    newValue = this.maxValue;
                else
                    newValue = current + incrementValue;
            }
		}
		else
		{
            // Reaching or passing the maximum snaps to it. setValue recomputes both buttons
            // afterwards anyway.
            if(current + incrementValue >= this.maxValue)
            {
                newValue = this.maxValue;
                this.theUpButton.setEnabled(false);
            }
            else
                newValue = current + incrementValue;
                
            if(newValue > this.minValue)
                this.theDownButton.setEnabled(true);
		}                       

        // setValue clamps again. With bounds 0..10 and loop set, 9 + 30 wraps to 29 and is stored
        // as 10.
        setValue(newValue);
        
	}
	
	/** Decrements the current value by unitIncrement*/
	public void downValue()
	{
        downValue(this.unitIncrement);
	}
	
	/** Decrements the current value by the specified increment
	 * @param decrementValue value to decrement by */
	public void downValue(int decrementValue)
	{
        String value = this.textField.getText().trim();
        int current;
        try
        {
            current = parseInput(value);
        }
        catch(Exception ex)
        {
            current = this.value;
        }
        
        int newValue=0;
        
		if (this.loop)
		{
			// Mirror of upValue. With bounds 0..10, 1 - 3 gives result 2, so the value becomes 8.
			// From 0 the result equals the decrement, so the value becomes 10.
			int result = (this.minValue - current) + decrementValue;
            if(result > 0)
            {
                if(result == decrementValue)
                    newValue = this.maxValue;
                else
                    newValue = this.maxValue - result;
            }
            else
            {
                if(result == 0)
                   newValue = this.minValue;
                else                    
                   
                   newValue = current - decrementValue;
            }
		}
        else
        {
            // Reaching or passing the minimum snaps to it.
            if(current - decrementValue <= this.minValue)
            {
                newValue = this.minValue;
                this.theDownButton.setEnabled(false);
            }
            else
                newValue = current - decrementValue;
            
            if(newValue < this.maxValue)
                this.theUpButton.setEnabled(true);
        }      
        
        setValue(newValue);
	}
	
	/** Parses the text and applies it as the value, clamped between minValue and maxValue */
	protected void valueCheck()	
	{
		String text = this.textField.getText().trim();        
        int value;
        
        try
        {
            value = parseInput(text);
        }
        catch(Exception ex)
        {
            // Unparsable text is replaced by the text of the stored value when setValue rewrites
            // the field. VALUE_CHANGED is fired either way.
            value = this.value;
        }
        
        setValue(value);
	}
	
	/** Parses the input, ignoring all '-' characters except a leading one
	 * @param value the string to parse
	 * @return the parsed value
	 * @throws NumberFormatException if the input is not a valid number	 */		
	private int parseInput(String value) 
	{
	    // Keeps only a leading '-' and drops every other one: "-1-2" parses as -12, "--3" as -3
	    // and "5-" as 5. Empty or other non-numeric text throws NumberFormatException, which every
	    // caller catches.
	    StringBuffer tmpBuff = new StringBuffer();
	    //Is it a negative number
	    if (value.indexOf(delim) == 0) 
            tmpBuff.append(delim);
	    
	    StringTokenizer st = new StringTokenizer(value, delim);
	    while (st.hasMoreTokens()) 
	    {
            tmpBuff.append(st.nextToken());
	    }
	    value = tmpBuff.toString();
	    return Integer.parseInt(value);
	}
	
	/** Validates the value when the text field loses focus, keeping the selection if the value is unchanged
	 * @param e the focus event */
    public void focusLost(FocusEvent e)
    {
        // Only focus loss of the inner text field commits the typed value.
        if(e.getSource() == this.textField)
        {
            boolean needsRestoreSelection = false;
            int selStart = 0;
            int selEnd = 0;            
            int value = 0;
            if(this.textField.isSelecting())
            {
                needsRestoreSelection = true;
                // The value is read before valueCheck so a change can be detected afterwards.
                value = getValue();
                selStart = this.textField.getSelectionCharStartOffset();
                selEnd = this.textField.getSelectionCharEndOffset();
            }
            
            valueCheck();    
            
            // valueCheck rewrites the text, so the earlier selection is put back only when the
            // value did not change.
            if(needsRestoreSelection && (value == getValue()))           
                this.textField.select(0, selStart, 0, selEnd);
        }
    }
    
    /** Handles events for the two buttons and the text field
	 * @param e the action */
    public void actionPerformed(ActionEvent e) 
	{
        Object eventSource = e.getSource();
        
        if(eventSource == this.theUpButton) 
		{
			upValue();              
        }
        else
            if(eventSource == this.theDownButton)
			{
                downValue();                
            }
            else
                if(eventSource == this.textField)
                {
                    String ac = e.getActionCommand();
                    // Enter commits the typed text. Escape is passed on as described below.
                    if(ac.equals("ACTION_ENTER"))
                    {
                        valueCheck();
                    }
                    else
                        if(ac.equals("ACTION_ESCAPE"))
                        {
                            // pass the escape key on as a key press of this component
                            processKeyEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 8, 0, KeyEvent.M_VK_ESCAPE, ' '));
                        }
                }


    }		
    
    /** Checks the borders and replaces them if needed.  */
    public void updateUI()
    {
        super.updateUI();
        // textField is null before initScrollField has run and after dispose.
        if(this.textField != null)
        {
            setBorder(this.textField.getBorder());
            this.textField.setBorder(null);
        }       
    } 	
    
    /** Sets the block increment, used when pressing the page up and page
	 * down keys
	 * @param blockIncrement the new block increment	 */
	public void setBlockIncrement(int blockIncrement){
        int old = this.blockIncrement;
        this.blockIncrement = blockIncrement;   
        // BLOCK_INCREMENT is the default step and also the change type code.
        fireChangeEvent(BLOCK_INCREMENT, old, blockIncrement);
	}
	
	/** Gets the block increment, used when pressing the page up and
	 * page down keys
	 * @return the block increment, used when pressing the page up and page down keys	 */
	public int getBlockIncrement() {
		return this.blockIncrement;
	}

    /** Sets the text field columns value*/
    public void setColumns(int newColumns)
    {
        int columns = this.textField.getColumns();
        this.textField.setColumns(newColumns);
        firePropertyChange(COLUMNS, columns, newColumns);
    }
	
    /** Gets the text field columns*/
    public int getColumns()
    {
        return this.textField.getColumns();
    }
    
    /** Gets the text component
     *@return the text component*/
    public PTextField getTextField()
    {
       return this.textField;     
    }
        
	/** Not used*/
    public void focusGained(FocusEvent e)
    {   
    }
   
    /** Gets the down button
     *@return the down button*/
    public PArrowButton getDownButton()
    {
        return this.theDownButton;
    }
	
    /** Gets the up button
     *@return the up button*/
    public PArrowButton getUpButton()
    {
        return this.theUpButton;
    }
        
    /** Adds a listener to the list that's notified each time a change
	 * occurs (value, minimum, maximum, increments)
	 * @param listener the new listener	 */
    public void addChangeListener(ChangeListener listener) 
	{
        // The listener class is looked up once and cached. If it cannot be loaded,
        // NoClassDefFoundError is thrown.
        this.listenerList.add(changeListenerClass == null ? 
		changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener") :
		changeListenerClass, listener);
    }

    /** Removes a change listener
	 * @param listener the listener to remove	 */
    public void removeChangeListener(ChangeListener listener) 
	{
        this.listenerList.remove(changeListenerClass == null ? 
		changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener") :
		changeListenerClass, listener);
    }	
	
    /** Notifies all the change listeners.
	 * @param changeType the specific type of the change - one of
	 * VALUE_CHANGED, MAXIMUM_CHANGED, MINIMUM_CHANGED, BLOCK_INCREMENT or UNIT_INCREMENT_CHANGED
	 * @param oldValue the old value
	 * @param newValue the new value	 */	
	protected void fireChangeEvent(int changeType, int oldValue, int newValue)
	{
        // The list holds pairs of listener class and listener, so the walk steps by two from the
        // last pair. Later-added listeners are notified first.
        Object[] listeners = this.listenerList.getListenerList();
        ChangeEvent e = new ChangeEvent(this, changeType, oldValue, newValue);
		
        for(int i = listeners.length - 2;i >= 0;i -= 2) 
		{
            if(listeners[i] != null)
            {
                if(listeners[i] == (changeListenerClass == null ? 
				changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener") :
				changeListenerClass)) 
				{
					// A failing listener does not stop the rest. Its error is logged only when
					// Env.DEBUG is set.
					try
					{
						((ChangeListener)listeners[i + 1]).stateChanged(e);
					}
					catch(Throwable exc)
					{
						if(Env.DEBUG)
						{
							PGUIUtilities.log(1, "", exc);                                
						}
					} 
				}
            }
        }
    }
	
	public void dispose()
	{		
		super.dispose();
		// Cleared after super.dispose, so later calls that use the buttons or field throw
		// NullPointerException. updateUI is guarded against this.
		this.theUpButton = null;
		this.theDownButton = null;
		this.textField = null;
	}
	
	static Class loadClass(String name) 
    {
        try 
        {
            return Class.forName(name);
        } 
        catch (ClassNotFoundException e) 
        {
            // Turns the checked exception into an error so the callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
