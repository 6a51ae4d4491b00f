package com.zalnoren.mgui.event;

/**
 * The <code>ActionEvent</code> class represents a semantic event which
 * indicates that a component-defined action occurred. An application uses
 * the <code>actionPerformed</code> method of the <code>ActionListener</code>
 * interface to collect these events.
 *
 * @see ActionListener
 */
public class ActionEvent extends Event{
	
	/**
	 * Modifer key bit mask for shift.
	 */
	public static final int SHIFT_MASK = 1;
	
	/**
	 * Modifier key bit mask for control.
	 */
	public static final int CTRL_MASK = 2;
	
	/**
	 * Modifier key bit mask for the meta key.
	 */
	public static final int META_MASK = 4;
	
	/**
	 * Modifier key bit mask for Alt.
	 */
	public static final int ALT_MASK = 8;
	
	/**
	 * Occurs when an operation has been performed.
	 */
	public static final int ACTION_PERFORMED = 1001;
	
	/**
	 * Default action id.
	 */
	public static final int DEFAULT_ACTION_ID = Integer.MIN_VALUE;
	
	/**
	 * Modifiers describing the current state of the modifier keys on the
	 * keyboard.
	 */
	protected int modifiers;
	
	/**
	 * Identifies this particular ActionEvent. A null command is valid.
	 */
	protected String actionCommand;
	
	/**
	 * Id of this action
	 */
	protected int actionID;
	
	/**
	 * Constructs <code>ActionEvent</code> object with the specified source
	 * component. The actionID is set to <code>Integer.MIN_VALUE</code>
	 * that means default action id.
	 * 
	 * @param source	the source of the event
	 * @param id		type of the event
	 * @param command	actionCommand of the event
	 */
	public ActionEvent(Object source, int id, String command){
		// Delegates with DEFAULT_ACTION_ID (Integer.MIN_VALUE) and modifiers 0, so getActionID
		// reports the default action and getModifiers reports no keys held.
		this(source, id, command, DEFAULT_ACTION_ID, 0);
	}
	
	/**
	 * Constructs <code>ActionEvent</code> object with the specified source
	 * component.
	 * 
	 * @param source	the source of the event
	 * @param id		type of the event
	 * @param command	actionCommand of the event
	 * @param actionID	<code>int</code> actionID for this action event.
	 * 		<code>DEFAULT_ACTION_ID</code> marks the default action
	 * @param modifiers	modifiers of the event
	 */
	public ActionEvent(Object source, int id, String command, int actionID,
			int modifiers){
		super(source, id);
		// Stored as given. A null command is allowed, and toString then prints "command=null".
		actionCommand = command;
		this.modifiers = modifiers;
		this.actionID = actionID;
	}
	
	/**
	 * Returns the command string associated with this action.
	 * 
	 * @return actionCommand <code>String</code> of this action
	 */
	public String getActionCommand(){
		return actionCommand;
	}
	
	/**
	 * Returns actionID of this action.
	 */
	public int getActionID(){
		return actionID;
	}
	
	/**
	 * Returns the modifiers flags for this event.
	 * 
	 * @return modifiers of this action
	 */
	public int getModifiers(){
		// The value is a bit mask built from SHIFT_MASK (1), CTRL_MASK (2), META_MASK (4) and
		// ALT_MASK (8). For example, shift with control gives 3.
		return modifiers;
	}
	
	public String toString(){
		String stringType = "Unknown";
		
		// Only ACTION_PERFORMED (1001) has a name. Any other id is printed as "Unknown".
		if(id == ACTION_PERFORMED){
			stringType = "ACTION_PERFORMED";
		}
		
		return getClass().getName() + "[type=" + stringType + ", command="
			+ actionCommand + "]";
	}
}
