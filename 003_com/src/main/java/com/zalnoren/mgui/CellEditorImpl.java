package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.CellEditorListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.text.PTextField;

import java.util.EventObject;

/**
 *
 * The default implementation of a <code>CellEditor</code> that is used when
 * editing table, list or tree node.
 *
 * @see CellEditor
 * 
 *
 */
public class CellEditorImpl extends PTextField implements CellEditor, FocusListener, ActionListener
{
	// -------------------------------
	// ----- Protected data members -----
	// -------------------------------
	/**
	 * If this field is set to <code>true</code> the cell value will remain the
	 * same if the text field loses the focus.
	 */
	protected boolean cancelsOnFocusLost =	false;
	
	/**
	 * Determines if this editor is currently in edit mode.
	*/
	protected boolean editing = false;

	/**
	 * Marks if we need to stay at edit mode even if editing has stopped.
	 */
	protected boolean alwaysEdit = false;
	
	/**
	 * Holds the old value.
	*/
	protected Object oldValue = null;
	
	/**
	 * Specifies the number of clicks needed to start editing.
	 */
	protected int clickCountToStart = 2;

	/** The background of the editor when it is focused */
	protected Color focusedBackground;
	/** The foreground of the editor when it is focused */
	protected Color focusedForeground;

	/** Event fired to the cell editor listeners */
	protected ChangeEvent changeEvent;

	/**
	 * Looked up by name on first use and then cached; every reader goes through the same null
	 * check. It is the key that pairs each CellEditorListener in listenerList.
	 */
	static Class cellEditorListenerClass;

	/**
	 * Creates and initializes the <code>CellEditorImpl</code>
	 * component attributes.
	 */
	public CellEditorImpl()
	{
		// The editor listens to its own focus and action events, so that losing focus, ENTER and
		// ESCAPE can end the edit.
		addFocusListener( this );
		addActionListener( this );
		// ENTER and ESCAPE are captured so that actionPerformed can stop or cancel the edit with
		// them.
		setCapturesEnter( true );
		setCapturesEscape( true );
		setNonEditableCursorVisible( false );
	}

	/**
	 * Reloads the UI and the focused selection colors from the look and feel.
	 */
	public void updateUI()
	{
		super.updateUI();
		// These colors are used by getNonEditableBackground/Foreground while a read-only editor
		// holds the focus. They are read after super.updateUI so that a look-and-feel change takes
		// effect.
		focusedBackground = LookAndFeel.getLFColor("Defaults", "Selection background");
		focusedForeground = LookAndFeel.getLFColor("Defaults", "Selection foreground");
	}

// FocusListener implementation
	/**
	 * Invoked when the editor gets the focus.
	 */
	public void focusGained(FocusEvent e) 
	{
		// Any focus gain sets editing, not only startCellEditing, so oldValue may still be null
		// here. A read-only editor repaints because its colors depend on the focus.
		editing=true;
		if (!isEditable()) {
			repaint();
		}
	}

	/**
	 * If cancelsOnFocusLost is set cancels editing on losing focus otherwise
	 * stops it.
	 */
	public void focusLost(FocusEvent e) 
	{
		// Cancel takes precedence when cancelsOnFocusLost is set. In both cases listeners are told
		// only if editing is still true.
		if (getCancelsOnFocusLost()) cancelCellEditing();
		else if (!stopCellEditing()) requestFocus();
	}

// CellEditor implementation
	/**
	 * Activates this editor.
	 */
	public void startCellEditing()
	{
		// Focus is requested first because focusGained also sets editing. oldValue captures the
		// text as it was when editing started.
		requestFocus();
		editing = true;
		oldValue = getValue();
	}

	/**
	 * Stops editing and informs the listeners.
	 * 
	 * @return <code>true</code> if it is not editing anymore.
	 */
	public boolean stopCellEditing()
	{
		// Nothing fires when not editing, so ENTER followed by a focus loss notifies listeners
		// once. With alwaysEdit, editing stays true and every later stop fires again.
		if (editing) {
			if (!alwaysEdit)
				editing = false;
			fireEditingStopped();
			oldValue = null;
		}
		// Always reports success, so this editor never refuses to stop.
		return true;
	}

	/**
	 * Cancels editing and clears the old value.
	 */
	public void cancelCellEditing()
	{
		// Same guard as stopCellEditing. The typed text is not restored here; only oldValue is
		// cleared.
		if (editing) {
			if (!alwaysEdit)
				editing = false;
			fireEditingCanceled();
			oldValue = null;
		}
	}

	/**
	 * Returns the editor component.
	 * 
	 * @return The editor component.
	 */
	public PComponent getEditor()
	{
		return this;
	}

	/**
	 * Returns the value that is changed during the editing.
	 */
	public Object getValue()
	{
		// The value is always the current text as a String, whatever type setValue received.
		return getText();
	}

	public void setValue(Object value)
	{
		// A null value shows as empty text; any other object is shown through toString.
		setText(value != null? value.toString() : "");
	}

	/**
	 * Asks the editor if it can start editing using an event object 
	 * <code>evt</code>. 
	 * 
	 * @param evt the event object used to determine whether this editor should start editing.
	 * @return for a <code>MouseEvent</code>, <code>true</code> if its
	 * 		   <code>clickCount</code> is at least <code>clickCountToStart</code>;
	 * 		   <code>true</code> for any other event.
	 */
	public boolean isCellEditable(EventObject evt)
	{
		if(evt instanceof MouseEvent)
		{
			// With the default clickCountToStart of 2, a single click returns false and a double
			// click returns true.
			return ((MouseEvent)evt).getClickCount()>=clickCountToStart;
		}
		// Non-mouse events, such as keys, always allow editing.
		return true;
	}

	/** Adds CellEditorListener  */
	public void addCellEditorListener(CellEditorListener cl)
	{
		// listenerList holds class/listener pairs. The class object is matched by identity in the
		// fire methods.
		listenerList.add( cellEditorListenerClass == null? cellEditorListenerClass = loadClass("com.zalnoren.mgui.event.CellEditorListener"): cellEditorListenerClass,
				cl );
	}

	/** Removes CellEditorListener */
	public void removeCellEditorListener(CellEditorListener cl)
	{
		listenerList.remove( cellEditorListenerClass == null? cellEditorListenerClass = loadClass("com.zalnoren.mgui.event.CellEditorListener"): cellEditorListenerClass, 
				cl );

	}

// getters and setters
	/**
	 * @return <code>true</code> if the text can be changed by the user in the text field.
	 */
	public boolean isEditable()
	{
		return super.isEditable();
	}

	/**
	 * Sets whether the content for the editable text field can be modified by the user.
	 *
	 * @param editable <code>true</code> if the content for the editable text field can be modified
	 * 			by the user.
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable( editable);
		// Selection follows editability, so a read-only editor allows no text selection.
		setSelectionEnabled( editable );
	}

	/**
	 * Informs the listeners that editing has stopped.
	 */
	protected void fireEditingStopped()
	{
		// One ChangeEvent, with this editor as its source, is created lazily and reused for every
		// notification.
		changeEvent = changeEvent == null? new ChangeEvent(this): changeEvent;
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			// Entries come in [class, listener] pairs: i walks the even indexes and i+1 holds the
			// listener.
			if (listeners[i]!=null&&listeners[i]==(cellEditorListenerClass==null?cellEditorListenerClass=loadClass("com.zalnoren.mgui.event.CellEditorListener"):cellEditorListenerClass))
			{
				// A throwing listener is only logged, and only in debug mode. The remaining
				// listeners are still notified.
				try
				{
					((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
				}
				catch(Throwable t)
				{
					if( Env.DEBUG )
						PGUIUtilities.log( 1, "", t );
				}
			}
		}
	}

	/**
	 * Informs all listeners that editing was canceled.
	 */
	protected void fireEditingCanceled()
	{
		// Shares the same reused ChangeEvent as fireEditingStopped.
		changeEvent = changeEvent == null? new ChangeEvent(this): changeEvent;
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]!=null&&listeners[i]==(cellEditorListenerClass==null?cellEditorListenerClass=loadClass("com.zalnoren.mgui.event.CellEditorListener"):cellEditorListenerClass))
			{
				try
				{
					((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
				}
				catch(Throwable t)
				{
					if( Env.DEBUG )
						PGUIUtilities.log( 1, "", t );
				}
			}
		}
	}

	/**
	 * Sets if the editing should be canceled if the editor loses the
	 * focus. If this field is set to <code>false</code>,
	 * <code>stopCellEditing</code> is called on losing the focus.
	 * 
	 * @param cfl if <code>true</code> the editing is canceled on losing the focus.
	 */
	public void setCancelsOnFocusLost(boolean cfl)
	{
		cancelsOnFocusLost = cfl;
	}

	/**
	 * @see #setCancelsOnFocusLost
	 * 
	 * @return <code>true</code> if the editing is canceled on losing the focus.
	 */
	public boolean getCancelsOnFocusLost()
	{
		return cancelsOnFocusLost;
	}

// ActionListener implementation
	/**
	 * Cancels or stops the editing on ESCAPE or ENTER key pressed.
	 */
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		// Actions without a command are ignored.
		if (command == null)
			return;

		// ENTER and ESCAPE act only while editing; any other command is ignored.
		if ( editing )
		{
			if( command.equals( "ACTION_ESCAPE" ) )
				cancelCellEditing();
			else if( command.equals( "ACTION_ENTER" ) )
				stopCellEditing();
		}
	}

	/**
	 * Sets how long will the editor or the component that contains it be in edit mode.
	 * 
	 * @param bStayInEditMode <code>true</code> if we need to stay in edit
	 * 		  mode even if it is not in editing state.
	 */
	public void setAlwaysEdit( boolean bStayInEditMode )
	{
		if ( alwaysEdit != bStayInEditMode )
		{
			alwaysEdit = bStayInEditMode;
		}
	}
	
	/**
	 * Returns how long will the editor or the component that contains 
	 * it be in edit mode.
	 * 
	 * @return <code>true</code> if we need to stay in edit mode even 
	 * 		   if it is not in editing state.
	 */
	public boolean getAlwaysEdit()
	{
		return alwaysEdit;
	}

	public Color getNonEditableBackground()
	{
		// While focused, a read-only editor paints in the look-and-feel selection colors, so the
		// cell still looks selected.
		if( hasFocus() && !isEditable() )
			return focusedBackground; //LF
		else
			return super.getNonEditableBackground();
	}

	public Color getNonEditableForeground()
	{
		if( hasFocus() && !isEditable() )
			return focusedForeground; //LF
		else
			return super.getNonEditableForeground();
	}

	protected boolean isAlwaysScrolling()
	{
		return true;
	}

	/**
	 * Used by the cached class lookups. A missing class becomes a NoClassDefFoundError, an Error,
	 * so callers need no catch.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
