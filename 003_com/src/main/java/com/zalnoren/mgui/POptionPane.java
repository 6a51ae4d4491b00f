package com.zalnoren.mgui;

import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.AbstractLayout;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.text.PTextArea;
import com.zalnoren.mgui.text.PTextField;

import java.util.Vector;

/**
 * Represents a predefined window with message, optional details, icon and call-back 
 * buttons, that is an instance of <code>com.zalnoren.mgui.PDialog</code>. 
 * {@link Action Actions} can be added to this dialog. 
 * <p>
 * A POptionPane is constructed using the static methods.
 */
public class POptionPane extends PDialog {
	/** Message type: Plain, without icon. */
	public static final int MT_PLAIN		=0;
	/** Message type: Error. */
	public static final int MT_ERROR		=1;
	/** Message type: Information. */
	public static final int MT_INFORMATION	=2;
	/** Message type: Warning. */
	public static final int MT_WARNING		=3;
	/** Message type: Question. */
	public static final int MT_QUESTION		=4;
	
	/** Option type: Yes/No, these buttons return {@link #RV_YES RV_YES} and {@link #RV_NO RV_NO}. */
	public static final int OT_YES_NO		=0;
	/** Option type: Yes/No/Close, these buttons return {@link #RV_YES RV_YES}, {@link #RV_NO RV_NO} and {@link #RV_CANCEL RV_CANCEL}. */
	public static final int OT_YES_NO_CANCEL=1;
	/** Option type: OK, this button returns {@link #RV_OK RV_OK}. */
	public static final int OT_OK			=2;
	/** Option type: OK/Cancel, these buttons return {@link #RV_OK RV_OK}, nad {@link #RV_CANCEL RV_CANCEL}. */
	public static final int OT_OK_CANCEL	=3;

	/** This value is returned when the yes button is pressed, see {@link #OT_YES_NO OT_YES_NO} and {@link #OT_YES_NO_CANCEL OT_YES_NO_CANCEL}. */
	public static final int RV_YES		=0;
	/** This value is returned when the no button is pressed, see {@link #OT_YES_NO OT_YES_NO} and {@link #OT_YES_NO_CANCEL OT_YES_NO_CANCEL}. */
	public static final int RV_NO		=1;
	/** This value is returned when the OK button is pressed, see {@link #OT_OK OT_OK} and {@link #OT_OK_CANCEL OT_OK_CANCEL}. */
	public static final int RV_OK		=2;
	/** This value is returned when the Cancel button is pressed or upon closing the dialog, see {@link #OT_YES_NO_CANCEL OT_YES_NO_CANCEL} and {@link #OT_OK_CANCEL OT_OK_CANCEL}. */
	public static final int RV_CANCEL	=3;
	
	/** Stores the actions in a vector. */
	protected Vector actions;

	/** The callback button value. */
	protected int value;

	/** The period of auto closing. */
	protected int timeout;
	
	/** The Timer which auto closes the dialog. */
	protected Timer hideTimer;
	
	/**
	 * The operation performed when the dialog is closed,
	 * by default it is <code>DISPOSE_ON_CLOSE</code>.
	 * 
	 * @see #DO_NOTHING_ON_CLOSE
	 * @see #HIDE_ON_CLOSE
	 * @see #DISPOSE_ON_CLOSE
	 */
	protected int closingOperation = 2;
	
	/** The result of the input field. */
	protected String inputValue;
	/** The "Yes" dialog action. */
	protected Action yesAction;
	/** The "No" dialog action. */
	protected Action noAction;
	
	// interactive components
	/** Will contain the icon corresponding to the message type, at the west of the dialog. */
	protected PLabel iconLabel;
	/** The message of the dialog. */
	protected PLabel mLabel;
	/** The text field used for input. */
	protected PTextField input;
	/** The container used to position the message and input text field. */
	protected PPanel centerPanel;
	/** The text area for the details if such exist. */
	protected PTextArea detailsArea=null;
	/** The scroll pane to handle the details pane. */
	protected PScrollPane detailsScroll=null;
	
	/** The message of this dialog. */
	protected Object message;
	/** The details part of this dialog. */
	protected Object details;
	/** Stores whether this dialog should allow input or not. */
	protected boolean hasInput=false;

	/**
	 * Adds an {@link AbstractTitlePane AbstractTitlePane} to the northern 
	 * part of the dialog. This method is a replacement of the same method
	 * in <code>com.zalnoren.mgui.PWindow</code>. The title pane of this 
	 * dialog can hold many actions.
	 */
	protected void addTitlePane(){
		titlePane=new AbstractTitlePane();
		titlePane.install(this);
		add(titlePane, "North");
	}

	/**
	 * Estimates and constructs a new dialog.
	 * 
	 * @param parentWindow the parent of the dialog.
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param hasInput If true a <code>PTextField</code> will be provided for input.
	 * @param initialValue The initial value of the input text field.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @param details optional details that will be appended to the dialog.
	 * @return A new POptionPane.
	 */
	public static POptionPane getDialog(AbstractWindow parentWindow, int optionType, int messageType, boolean hasInput, String initialValue, String title, Object message, Object details){
		POptionPane pane=null;
		if(pane==null){
			pane=new POptionPane();
			// The content pane's layout is cast to BorderLayout, so a content pane with any other
			// layout throws ClassCastException here.
			AbstractLayout layout=(BorderLayout)pane.getContentPane().getLayout();
			layout.setHGap(5);
			layout.setVGap(5);
			pane.getContentPane().setBorder(new EmptyBorder(5,5,5,5));
		}
		Env env=Env.getShared();
		// Estimate the destination pane on which the dialog should be added
		if(parentWindow!=null){
			pane.parentWindow=parentWindow;
			parentWindow.checkParentPane(env);
			pane.parentPane=pane.parentWindow.getParentPane();
		} else {
			AbstractWindow curDesktop = env.getCurrentDesktop();
			pane.parentWindow=curDesktop;
			pane.parentPane=curDesktop.getRootPane().getLayeredPane();
		}
		// The dialog is added to the modal layer at index 0 before any of its content is set up.
		pane.parentPane.add(pane, PComponent.MODAL_LAYER, 0);
		
		// The order of these steps matters. hasInput and the message must be set before
		// setDetails, which reads both. setInput needs the center panel that those calls create,
		// pack needs all the content, and estimateLocation needs the packed size.
		pane.hasInput=hasInput;
		pane.parentWindow.addChildWindow(pane);
		pane.setTitle(title);
		pane.setActions(pane.getActions(optionType));
		pane.setIcon(messageType);
		pane.setMessage(message);
		pane.setDetails(details);
		
		pane.setInput(hasInput, initialValue);
		pane.pack();
		pane.estimateLocation();
		return pane;
	}
	
	/**
	 * Displays a Yes/No/Cancel confirmation dialog. The call is blocking
	 * and it doesn't allow any of the parent windows to handle any user
	 * actions (mouse or keyboard). The criteria of the result can be
	 * re-shaped by passing appropriate dialog type constants.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @return The integer value of the button that was pushed, see {@link #RV_YES RV_YES}, 
	 * {@link #RV_NO RV_NO}, {@link #RV_OK RV_OK} and {@link #RV_CANCEL RV_CANCEL}.
	 * @see #showInputDialog(AbstractWindow, int, int, String, String, Object, Object)
	 */
	public static int showDialog(AbstractWindow parent, int optionType, int messageType, String title, Object message){
		return showDialog(parent, optionType, messageType, title, message, null);
	}
	
	/**
	 * Displays a Yes/No/Cancel confirmation dialog. The call is blocking
	 * and it doesn't allow any of the parent windows to handle any user
	 * actions (mouse or keyboard). The criteria of the result can be
	 * re-shaped by passing appropriate dialog type constants.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @param details optional details that will be appended to the dialog.
	 * @return The integer value of the button that was pushed, see {@link #RV_YES RV_YES}, 
	 * {@link #RV_NO RV_NO}, {@link #RV_OK RV_OK} and {@link #RV_CANCEL RV_CANCEL}.
	 * @see #showInputDialog(AbstractWindow, int, int, String, String, Object, Object)
	 */
	public static int showDialog(AbstractWindow parent, int optionType, int messageType, String title, Object message, Object details){
		return showDialog(parent, optionType, messageType, title, message, details, true, 0);
	}

	/**
	 * Displays a Yes/No/Cancel confirmation dialog. The criteria of the result can be
	 * re-shaped by passing appropriate dialog type constants.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @param modal If true than the dialog will be modal.
	 * @param timeout the period of time to auto close the dialog after initialisation. If this value
	 * is zero, then the dialog auto closure feature is disabled.
	 * @return The integer value of the button that was pushed, see {@link #RV_YES RV_YES}, 
	 * {@link #RV_NO RV_NO}, {@link #RV_OK RV_OK} and {@link #RV_CANCEL RV_CANCEL}.
	 * @see #showInputDialog(AbstractWindow, int, int, String, String, Object, Object)
	 */
	public static int showDialog(AbstractWindow parent, int optionType, int messageType, String title, Object message, boolean modal, int timeout){
		return showDialog(parent, optionType, messageType, title, message, null, modal, timeout);
	}
	
	/**
	 * Displays a Yes/No/Cancel confirmation dialog. The criteria of the result can be
	 * re-shaped by passing appropriate dialog type constants.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @param details optional details that will be appended to the dialog.
	 * @param modal If true than the dialog will be modal.
	 * @param timeout the period of time to auto close the dialog after initialisation. If this value
	 * is zero, then the dialog auto closure feature is disabled.
	 * @return The integer value of the button that was pushed, see {@link #RV_YES RV_YES}, 
	 * {@link #RV_NO RV_NO}, {@link #RV_OK RV_OK} and {@link #RV_CANCEL RV_CANCEL}.
	 * @see #showInputDialog(AbstractWindow, int, int, String, String, Object, Object)
	 */
	public static int showDialog(AbstractWindow parent, int optionType, int messageType, String title, Object message, Object details, boolean modal, int timeout){
		POptionPane dialog=POptionPane.getDialog(parent, optionType, messageType, false, null, title, message, details);
		dialog.setTimeout(timeout);
		dialog.setModal(modal);
		dialog.setVisible(true);	// blocks until some of the buttons is pressed
		return dialog.getValue();	// return the value of the button pressed
	}
	
	/**
	 * Displays a dialog with an allowed input from the user.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param initialValue The initial value of the input text area.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @param details optional details that will be appended to the dialog.
	 * @return The string that was typed in the input text field if the window was
	 * closed by OK, or null if the window was closed by any other way.
	 * @see #showDialog(AbstractWindow, int, int, String, Object, Object)
	 */
	public static String showInputDialog(AbstractWindow parent, int optionType, int messageType, String initialValue, String title, Object message, Object details){
		// This variant never sets a timeout or modality, so the dialog keeps its defaults and the
		// timeout stays 0.
		POptionPane dialog=POptionPane.getDialog(parent, optionType, messageType, true, initialValue, title, message, details);
		dialog.setVisible(true);	// blocks until some of the buttons is pressed
		return dialog.getInputValue();
	}	

	/**
	 * Displays a dialog with an allowed input from the user.
	 * 
	 * @param optionType the type of option dialog to show, see the option type constants in this class.
	 * @param messageType the type of the message displayed, see the message type constants in this class.
	 * @param initialValue The initial value of the input text area.
	 * @param title the title for the dialog.
	 * @param message the message that will be displayed on the dialog.
	 * @return The string that was typed in the input text field if the window was
	 * closed by OK, or null if the window was closed by any other way.
	 * @see #showDialog(AbstractWindow, int, int, String, Object, Object)
	 */
	public static String showInputDialog(AbstractWindow parent, int optionType, int messageType, String initialValue, String title, Object message){
		return showInputDialog(parent, optionType, messageType, initialValue, title, message, null);
	}	
	
	/**
	 * Sets the actions in the dialog.
	 * 
	 * @param newActions The new actions to set in the dialog.
	 */
	public void setActions(Vector newActions){
		int number=newActions.size()-1;
		for(int i=number; i>=0; i--){
			// The loop walks the vector backwards while inserting at number-i, so the title pane
			// gets the actions in reverse order. For {yes, no, cancel}, number is 2: cancel lands
			// at 0, no at 1 and yes at 2. titlePane must already exist.
			titlePane.insertAction((Action)newActions.elementAt(i), number-i, number-i);
		}
	}
	
	/**
	 * Returns a vector of new actions. For each OptionPane
	 * there are some default actions created upon 
	 * first initialization.
	 * <br>
	 * This method can be overriden to allow customization of the 
	 * default appearance at title bar of a dialog.
	 * <br>
	 * The default behavior constructs a vector of Actions of the following kinds:<br>
	 * - <code>{yes, no, cancel}</code> upon OT_YES_NO_CANCEL<br>
	 * - <code>{yes, no}</code> upon OT_YES_NO<br>
	 * - <code>{ok, cancel}</code> upon OT_OK_CANCEL<br>
	 * - <code>{ok}</code> upon OT_OK<br>
	 * <br>
	 * The optionType must be one of the 
	 * OT_XXX constants, or otherwise - unexpected behavior is generated.
	 * 
	 * @param optionType the type. All possible values are OT_XXX constants 
	 * from this class.
	 * @return a vector containing the constructed actions or which ever
	 * actions are expected to be added to the dialog.
	 * @see #setActions(Vector)
	 */	
	protected Vector getActions(int optionType){
		// The three actions are created once and reused on later calls. Those calls only empty the
		// vector and the title pane, then rebuild the subset for the option type.
		if(actions == null){
			actions = new Vector(3);
			
			yesAction = createAction("Yes", LookAndFeel.getLFImage("Window.OK"));
			noAction = createAction("No", LookAndFeel.getLFImage("Window.NO"));
			closeAction = createAction("Cancel", LookAndFeel.getLFImage("Window.Close"));
		} else {
			actions.removeAllElements();
			titlePane.removeAllActions();
		}
		
		// Every option type other than the two OK types gets "Yes". An unknown type yields only
		// this one action.
		yesAction.setText(optionType != OT_OK_CANCEL &&
								optionType != OT_OK ? "Yes" : "OK");
		actions.addElement(yesAction);
		
		if(optionType == OT_YES_NO ||
								optionType == OT_YES_NO_CANCEL){
			actions.addElement(noAction);
		}
		
		if(optionType == OT_YES_NO_CANCEL ||
								optionType == OT_OK_CANCEL){
			actions.addElement(closeAction);
		}
		return actions;
	}
	
	/**
	 * Used to create new POptionPane's operation buttons at title bar.
	 * Attaches <code>this</code> as an ActionListener.
	 *  
	 * @param keyString the label to be shown in the action.
	 * @param icon the icon for the action
	 * @return a new Action that has its icon and label set 
	 * and registered this as an ActionListener.
	 */
	protected Action createAction(String keyString, Image icon){
		ActionImpl action = new ActionImpl(keyString, icon, null, icon, null, -1);
		action.addActionListener(this);
		return action;
	}
	
	/**
	 * Receives action events and returns the proper value, 
	 * close and/or return the result.
	 * 
	 * @param event the event to receive.
	 */
	public void actionPerformed(ActionEvent event){
		Object source=event.getSource();
		// Tab from the input field returns before the closing operation, so it never closes the
		// dialog.
		if(source==input && event.getActionCommand().equals("ACTION_TAB")){
			return;
		} else if(source==yesAction || (source==input && event.getActionCommand().equals("ACTION_ENTER"))){
			// The choice between RV_OK and RV_YES rests only on the yes action's text. getActions
			// sets that text to "OK" for OT_OK and OT_OK_CANCEL, so changing that label changes
			// the returned value.
			value=yesAction.getText().equals("OK") ? RV_OK : RV_YES;
			inputValue=input!=null ? input.getText() : null;
		} else {
			inputValue=null;
			value=(source==noAction) ? RV_NO : RV_CANCEL;
		}
		// Only 1 hides and only 2 disposes. Any other closing operation leaves the dialog open
		// after the value is recorded.
		int co=getClosingOperation();
		if(co==1){
			setVisible(false);
		} else if(co==2){
			dispose();
		}
	}

	/**
	 * Sets the icon of the OptionPane.
	 * 
	 * @param messageType the type of the icon to set. The icon paths are
	 * retrieved via calling 
	 * <br>
	 * <code>getLFImage("OptionPane.<i>messageType</i>")</code>, 
	 * where <code><i>messageType</i></code> is either 
	 * <code>Information</code>, <code>Warning</code>, 
	 * <code>Question</code> or <code>Error</code>
	 */
	public void setIcon(int messageType){
		// The icon label is created and placed West only once. Message types outside MT_PLAIN to
		// MT_QUESTION throw.
		if(iconLabel==null){
	        iconLabel=new PLabel();
			getContentPane().add(iconLabel, "West");
		}
		switch(messageType){
			case MT_PLAIN:			iconLabel.setIcon(null);	break;
			case MT_ERROR:			iconLabel.setIcon(LookAndFeel.getLFImage("OptionPane.Error"));break;
			case MT_INFORMATION:	iconLabel.setIcon(LookAndFeel.getLFImage("OptionPane.Information"));break;
			case MT_WARNING:		iconLabel.setIcon(LookAndFeel.getLFImage("OptionPane.Warning"));	break;
			case MT_QUESTION:		iconLabel.setIcon(LookAndFeel.getLFImage("OptionPane.Question"));	break;
			default:
				throw new IllegalArgumentException("Illegal message type!");
		}
	}
	
	/**
	 * Sets the message displayed in the center of the dialog.
	 * 
	 * @param message the message to set in the center of the dialog.
	 */	
	public void setMessage(Object message){
		this.message = message;
 		if(centerPanel == null){
			centerPanel = new PPanel(new BorderLayout(0, 0));
			getContentPane().add(centerPanel, "Center");
		}
 		// The label is created once and reused, but only setDetails puts it into centerPanel, so
 		// setDetails must follow this call.
 		mLabel = mLabel == null ? new PLabel() : mLabel;

 		// A null message removes the label from centerPanel.
 		if(message == null){
 			centerPanel.remove(mLabel);
 		} else {
 			mLabel.setText(message != null ? message.toString() : "");
			mLabel.setWordwrap(true);
 		}
	}


	/**
	 * Sets the details pane of the message box.
	 * 
	 * @param details new details message.
	 */
	public void setDetails(Object details){

		centerPanel =	centerPanel == null ? 
						new PPanel(new BorderLayout(0, 0)) : 
						centerPanel;

		PComponent contentPane=getContentPane();

		this.details = details;

		if(details != null){
			if(details instanceof PComponent){
				// A component becomes the whole center only when there is no input field and the
				// message equals the empty string; it then replaces centerPanel in the content
				// pane. Otherwise it goes inside centerPanel, with the message label above it.
				if(!hasInput && message != null && message.equals("")){
					if(contentPane.isAncestorOf(centerPanel)){
						contentPane.remove(centerPanel);
					}
					contentPane.add((PComponent) details, "Center");
				} else {
					contentPane.add(centerPanel, "Center");
					centerPanel.add((PComponent) details, "Center");
				}
			} else {
				contentPane.add(centerPanel, "Center");

				// The text area and its scroll pane are built once and reused. Later calls only
				// replace the text.
				if(detailsArea == null){
					detailsArea = new PTextArea(true, 6, 1);
					detailsArea.setEditable(false);				
				}
				if(detailsScroll == null){
					detailsScroll = new PScrollPane(detailsArea);
				}
				detailsArea.setText(details.toString());
				centerPanel.add(detailsScroll, "Center");
			}
			// When details are present the label sits North, so the details fill the center.
			// Without details the label takes the center itself.
			centerPanel.add(mLabel, "North");
		} else {
			if(centerPanel.parent != contentPane){
				contentPane.add(centerPanel, "Center");
			}
			if(detailsScroll != null){
				centerPanel.remove(detailsScroll);
			}
			if(mLabel != null){
				centerPanel.add(mLabel, "Center");
			}
		}
	}
	
	/**
	 * Returns the message of the message box.
	 * 
	 * @return The Object returned as message.
	 */
	public Object getMessage(){
		return message;
	}

	/**
	 * Returns the details of this dialog
	 * 
	 * @return the Obeject representing the details.
	 */
	public Object getDetails(){
		return details;
	}

	/**
	 * Packs this dialog.
	 * 
	 * @param fullTitle if true is passed, the dialog is packed to fit the
	 * text label, otherwise the text in the label may be cropped.
	 */
	public void pack(boolean fullTitle){
		// Packing takes two passes. The first packs with wrapping cleared to settle the width. The
		// second repacks after the wrap size is fitted to that width, so the height covers all
		// wrapped lines. mLabel must already exist.
		mLabel.setPreferredSize(null);
		mLabel.setWordwrapSize(null);
		super.pack(fullTitle);
		mLabel.setWordwrapSize(mLabel.getPreferredWordwrapSize(mLabel.getWidth()));
		super.pack(fullTitle);
	}
	
	/**
	 * Returns the center panel. The center panel can be used to use 
	 * other layout managers in the center of the dialog.
	 * 
	 * @return PPanel the center panel.
	 */
	public PPanel getCenterPanel(){
		return centerPanel;
	}
	
	/**
	 * Sets the type of input the dialog should allow.
	 * 
	 * @param withInput is true if the dialog should allow input.
	 * @param initialValue The initial value of the input text field.
	 */
	public void setInput(boolean withInput, String initialValue){
		if(withInput){
			// The field is added South of centerPanel only once. Later calls only toggle its
			// visibility and whether it captures Enter, which actionPerformed handles like the yes
			// action.
			if(input == null){
				input=new PTextField();
				input.addActionListener(this);
				centerPanel.add(input, "South");
			}
			input.setCapturesEnter(true);
			input.setText(initialValue);
			input.setVisible(true);
		} else if(input != null){
			input.setVisible(false);
			input.setCapturesEnter(false);
		}
	}

	/**
	 * Returns the int value of the dialog button.
	 * 
	 * @return the int constant signaling the dialog 
	 * button pressed, see {@link #RV_NO RV_NO}, 
	 * {@link #RV_YES RV_YES} and {@link #RV_CANCEL RV_CANCEL}
	 */
	public int getValue(){
		return value;
	}

	/**
	 * Returns the string input value of the dialog.
	 * 
	 * @return String the string entered in the 
	 * input dialog or null on close or cancel button pressed.
	 */
	public String getInputValue(){
		return inputValue;
	}
	
	/**
	 * Sets the location of this dialog, centered over its parent window
	 * and kept inside the parent pane.
	 */
	public void estimateLocation(){
		Rectangle parentBounds = getParentWindow()._bounds;
		// The dialog is centered on its parent, clamped at 0, then pulled back so its right and
		// bottom edges stay inside the pane. Example: parent x 100, width 400 and dialog width 200
		// give x 200. With a pane width of 350, 200 + 200 exceeds it, so x becomes 150.
		int x = Math.max(0, parentBounds.x + (parentBounds.width-_bounds.width)/2);
		int y = Math.max(0, parentBounds.y + (parentBounds.height-_bounds.height)/2);
		Rectangle paneBounds = parentPane.getBounds();
		x = x + _bounds.width > paneBounds.width ? paneBounds.width - _bounds.width : x;
		y = y + _bounds.height > paneBounds.height ? paneBounds.height - _bounds.height : y;

		setLocation(x, y);
		// paneBounds is handed to Recycler here, so it must not be read after this line.
		Recycler.recycle(paneBounds);
	}

	/**
	 * Returns the timeout period. The timeout period is the 
	 * period of time after which the dialog is auto closed, 
	 * if timeout is nonzero, otherwise it isn't.
	 *
	 * @return The period of time to auto close the dialog.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Sets the timeout period. The timeout period is the 
	 * period of time after which the dialog is auto closed, 
	 * if timeout is nonzero, otherwise it isn't.
	 * 
	 * @param timeout the period of time to auto close the dialog after initialisation. 
	 * If this value is zero, then the dialog auto closure feature is disabled.
	 * @throws IllegalArgumentException if the timeout is negative.
	 */
	public void setTimeout(int timeout) {
		// An unchanged value returns early. A negative value is rejected before any state changes.
		if(this.timeout != timeout){
			if(timeout < 0){
				throw new IllegalArgumentException("Timeout must be greater or equal to zero: "+timeout);
			}
			this.timeout = timeout;
			if(timeout != 0){
				// The timer is created once, non-repeating, with this dialog as its listener;
				// later changes only move its initial delay. Setting zero keeps the timer, but
				// setVisibleReal then no longer starts it.
				if(hideTimer == null){
					hideTimer = new Timer(timeout, this);
					hideTimer.setRepeats(false);
				} else {
					hideTimer.setInitialDelay(timeout);
				}
				// When the dialog has no event queue of its own, the shared one is used.
				EventQueue queue = PGUIUtilities.getEventQueueFor(this);
				if(queue == null){
					queue = (EventQueue)Env.getShared().getEventQueueController().getEventQueueObject();
				}
				hideTimer.setEventQueue(queue);
			}
		}
	}

	/**
	 * Marks this component to be visible on the screen (or not). Note, 
	 * that this does not imply that the component is actually painted on 
	 * the screen - regardless of the parameter, a component may or may 
	 * not be painted on the screen depending on its and all of its parents
	 * states. When made visible with a nonzero timeout, the auto closing
	 * timer is started.
	 * 
	 * @param visible if <code>true</code> this component is made 
	 * visible.
	 */
	protected void setVisibleReal(boolean visible) {
		if(visible){
			// The timer is started each time the dialog is made visible with a positive timeout.
			if(getTimeout() > 0 && hideTimer != null){
				hideTimer.start();
			}
		} else if(hideTimer != null){
			hideTimer.stop();
		}
		super.setVisibleReal(visible);
	}

	/**
	 * Frees the occupied resources.
	 */
	public void dispose(){
		// Repeated calls do nothing after the first. Listeners are removed so that these actions
		// and the input field no longer call back into this dialog.
		if(!isDisposed()){
			if(actions != null){
				int number = actions.size() - 1;
				for(int i=number; i>=0; i--){
					((Action) actions.elementAt(i)).removeActionListener(this);
				}
				actions.removeAllElements();
			}
			if(input != null){
				input.removeActionListener(this);
			}
			message = null;
			details = null;
			super.dispose();
		}
	}
	
	/**
	 * Returns the operation which will be performed when this 
	 * dialog will be closed by the user. It may have one of the following values:
	 * <ul>
	 * <li><code>PDialog.DO_NOTHING_ON_CLOSE</code> - Do nothing after the dialog is closed.</li>
	 * <li><code>PDialog.HIDE_ON_CLOSE</code> - Makes the dialog invisible as a result of user close.</li>
	 * <li><code>PDialog.DISPOSE_ON_CLOSE</code> - Disposes the dialog as a result of user close.</li>
	 * </ul>
	 * 
	 * @return The closing operation which will be take place on 
	 * dialog closing.
	 * 
	 * @see #DO_NOTHING_ON_CLOSE
	 * @see #HIDE_ON_CLOSE
	 * @see #DISPOSE_ON_CLOSE
	 */
	public int getClosingOperation(){
		return closingOperation;
	}

	/**
	 * Sets the operation to be performed on user close action. The
	 * possible values for the parameter are:
	 * <ul>
	 * <li><code>PDialog.DO_NOTHING_ON_CLOSE</code> - Do nothing after the dialog is closed.</li>
	 * <li><code>PDialog.HIDE_ON_CLOSE</code> - Makes the dialog invisible as a result of user close.</li>
	 * <li><code>PDialog.DISPOSE_ON_CLOSE</code> - Disposes the dialog as a result of user close.</li>
	 * </ul>
	 * 
	 * @param newOperation the operation to perform on the dialog as a result 
	 * of user close action.
	 * 
	 * @see #DO_NOTHING_ON_CLOSE
	 * @see #HIDE_ON_CLOSE
	 * @see #DISPOSE_ON_CLOSE
	 */
	public void setClosingOperation(int newOperation){
		if(closingOperation != newOperation){
			closingOperation = newOperation;
		}
	}

	/**
	 * Returns true if the dialog is packed by replacing its title 
	 * with a full one if it is too narrow. This implementation always 
	 * returns true.
	 * 
	 * @return true because this window is packed to a full title.
	 */
	public boolean isPackingFullTitle() {
		return true;
	}
}
