package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Image;

/**
 * Represents a 'radio button' component as defined in mG group.
 */

public class PRadioButton extends PToggleButton {
	/**
	 * This is read once at class load. Boolean.getBoolean is true only when the system property
	 * mgui.button.stretch equals "true", ignoring case.
	 */
	static final boolean BUTTON_STRETCH = Boolean.getBoolean("mgui.button.stretch");

	/**
	 * Default constructor, constructs an empty radio button. The button's mode
	 * will be set to 'not selected' by default.
	 */
	public PRadioButton() {
		this(null, null, null, false);
	}

	/**
	 * Constructor, creates a radio button with the specified label.
	 * The button's state is by default deselected.
	 * 
	 * @param label the label of the newly constructed button.
	 */
	public PRadioButton(String label) {
		this(label, null, null, false);
	}

	/**
	 * Constructs a radio button with the text and icon of the given action
	 * and links it to that action.
	 * 
	 * @param action the action to bind the button with
	 */
	public PRadioButton(Action action) {
		// A null action gives a button with no text or icon.
		this(
			action == null ? null : action.getText(),
			action == null ? null : action.getIcon(),
			null,
			false);
		setLinkedAction(action);
	}
	
	/**
	 * The most complex constructor for radio buttons, which takes the initial 
	 * state of the radio button, the icon it is to display in the deselected state
	 * and the icon it is to display in the selected state.
	 * 
	 * @param label label to be displayed.
	 * @param icon the icon to use for the unselected mode;
	 * @param selectedIcon the icon to be used for the selected mode;
	 * @param selected the initial state;
	 */
	public PRadioButton(String label, Image icon, Image selectedIcon, boolean selected) {
		super(label, icon, selectedIcon, selected);
		// isCreated is cleared while the radio button's defaults are applied, and set again after
		// updateUI.
		isCreated=false;
		setBorderPainted(false);
		setHorizontalAlignment(2);
		updateUI();
		isCreated=true;
	}

	/**
	 * Returns a string that specifies the name of the delegate class 
	 * for the component. 
	 * The method is redefined in this class so that updateUI()
	 * gets the proper delegate instance from LookAndFeel.
	 * 
	 * @return String the delegate class key.
	 */
	public String getUIKey(){
		return uiKey==null ? uiKey = "RadioButtonUI" : uiKey;
	}

	// Unless stretching is enabled, only the icon and text areas respond.
	public boolean contains(int x, int y) {
		// With stretching off, a point inside the bounds counts only if it also falls in the icon
		// or text rectangle.
		return BUTTON_STRETCH ?
				super.contains(x, y) :
				super.contains(x, y) && (getIconRect().contains(x, y) || getTextRect().contains(x, y));
	}
	
}
