package com.zalnoren.mgui;

import com.zalnoren.mgui.border.TitlePaneBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.CompositeImage;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.menu.PMenuItem;
import com.zalnoren.mgui.menu.PPopupMenu;

import java.util.Vector;

/**
 * AbstractTitlePane is class intended for creation of concrete implementation of
 * the title pane object. It serves as a base class for creation of a title pane.
 *
 */

public class AbstractTitlePane extends PPanel implements PropertyChangeListener, ChangeListener {

	/**
	 * Only the value "true", in any case, turns auto hide on. A missing property leaves it off.
	 */
	protected static final boolean AUTO_HIDE_TITLEPANE
			= Boolean.valueOf(System.getProperty("mgui.titlepane.autohide")).booleanValue();

	// Component
	protected AbstractWindow window;
	protected PLabel 	 label;
	protected Vector	 actions;
	protected Vector	 buttons;
	protected boolean selected;

	// Dragging & Reshaping
	protected static PPopupMenu popup;

	// Look & Feel
	protected int   buttonsSizeActive;
	protected int   buttonsSizeInactive;
	protected Point buttonsLocation;
	protected Image activeImage;
	protected Image inactiveImage;
	protected Color activeFG;
	protected Color activeBG;
	protected Color inactiveFG;
	protected Color inactiveBG;
	protected Font  activeFont;
	protected Font  inactiveFont;

	Point dragCenter;
	Point global;
	boolean dragging;
	boolean pressed = false;
	MouseEvent lastEvent;
	MouseEvent lastPerformedEvent;
	Point newLoc;
	Vector menuItems;
	int lastPX, lastPY;

	/**
	 * Creates and initailizes the TitlePane.
	 */
	public AbstractTitlePane() {
		// Components
		setLayout(null);
		label.setRedirectInput(this);
		add(label);
		actions = new Vector(4);
		buttons = new Vector(4);

		// Look & Feel
		updateUI();
	}

	public void updateUI() {
		/* Inherited Look & Feel. */
		super.updateUI();
		setOpaque(true);
		setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
		setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
		setBorder(new TitlePaneBorder());

		/* Images. */
		activeImage   = LookAndFeel.getLFImage("Titlepane");
		inactiveImage = LookAndFeel.getLFImage("Titlepane.Inactive");
		// The active image is used when the window is selected, and also as a fallback when no
		// inactive image is defined.
		setBackgroundImage((window != null && window.isSelected()) || inactiveImage == null ? activeImage : inactiveImage);

		/* Components. */
		if (label == null) {
			label = new PLabel();
		}
		label.setLocation(LookAndFeel.getLFInt("Titlepane", "Text location X"), LookAndFeel.getLFInt("Titlepane", "Text location Y"));
		buttonsSizeActive   = LookAndFeel.getLFInt("Titlepane", "Buttons size");
		buttonsSizeInactive = LookAndFeel.getLFInt("Titlepane.Inactive", "Buttons size");
		buttonsLocation = Point.getPoint(LookAndFeel.getLFInt("Titlepane", "Buttons location X"), LookAndFeel.getLFInt("Titlepane", "Buttons location Y"));

		/* Color. */
		activeFG   = LookAndFeel.getLFColor("Titlepane", "Foreground");
		activeBG   = LookAndFeel.getLFColor("Titlepane", "Background");
		activeFont = LookAndFeel.getLFFont("Titlepane", "Font");
		inactiveFG   = LookAndFeel.getLFColor("Titlepane.Inactive", "Foreground");
		inactiveBG   = LookAndFeel.getLFColor("Titlepane.Inactive", "Background");
		inactiveFont = LookAndFeel.getLFFont("Titlepane.Inactive", "Font");
		// Without a window, the pane takes the inactive look.
		updateState(window != null ? window.isSelected() : false);
	}

	public void stateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		if (source instanceof AbstractButton) {
			AbstractButton but = (AbstractButton) source;
			ButtonModel model = but.getModel();
			// Pressing a title pane button on a visible, unselected window selects that window
			// first.
			if (but.getParent() == this && model.isArmed() && model.isPressed() && window != null
					&& !window.isSelected() && window.isVisible()) {
				window.setSelected(true);
			}
		}
	}

	/**
	 * Listens to the selected property changes on the windowing manager and
	 * updates the title pane accordingly.
	 *
	 * @param evt the object containg information about property
	 *	change.
	 * @see com.zalnoren.mgui.event.PropertyChangeListener
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Object newValue = evt.getNewValue();
		String name = evt.getPropertyName();
		if ("title".equals(name)) {
			label.setText(window.getTitle());
		} else if ("iconImage".equals(name)) {
			label.setIcon(window.getIconImage());
		} else if ("windowSelected".equals(name)) {
			// The event value must be a Boolean, or this cast throws.
			updateState(((Boolean) newValue).booleanValue());
			setBackgroundImage((window != null && window.isSelected()) || inactiveImage == null ? activeImage : inactiveImage);
		}
	}

	protected void updateState(boolean selected) {
		this.selected = selected;
		label.setForeground(selected ? activeFG : inactiveFG);
		label.setFont(selected ? activeFont : inactiveFont);
		setForeground(selected ? activeFG : inactiveFG);
		setBackground(selected ? activeBG : inactiveBG);
		setFont(selected ? activeFont : inactiveFont);
	}

	/**
	 * Install the title pane for a concrete implementation of an
	 * <code>AbstractWindow</code>.
	 *
	 * @param window a concrete implementation of <code>AbstractWindow</code>
	 *	to install the title pane for.
	 * @see #uninstall
	 */
	public void install(AbstractWindow window) {
		if (window != null) {
			this.window = window;
			this.window.addPropertyChangeListener(this);
			label.setText(this.window.getTitle());
			label.setIcon(this.window.getIconImage());
			updateState(this.window.isSelected());
		}
	}

	/**
	 * Uninstalls the title pane from an intalled concrete implementation
	 * of an <code>AbstractWindow</code>.
	 *
	 * @param window a concrete implementation of <code>AbstractWindow</code> to
	 *	uninstall the title pane from.
	 * @see #install
	 */
	public void uninstall(AbstractWindow window) {
		// Only the window that was installed is detached. The last events are cleared in every
		// case.
		if (window != null && window == this.window) {
			label.setRedirectInput(null);
			label.setText(null);
			label.setIcon(null);
			this.window.removePropertyChangeListener(this);
			this.window = null;
		}
		lastEvent = null;
		lastPerformedEvent = null;
	}

	/**
	 * Gets the actions count currently available from the title pane.
	 *
	 * @return the number of actions presented from the title pane.
	 * @see #getButtonAction(int)
	 */
	public int getButtonActionsCount() {
		// This counts buttons, not actions. The two differ when either index was -2 on insertion.
		return buttons.size();
	}

	/**
	 * Gets the action linked to the button at specified index.
	 *
	 * @param index the specified index (counting from zero).
	 * @return the action at specified index.
	 * @see #getButtonActionsCount
	 */
	public Action getButtonAction(int index) {
		return (( AbstractButton ) buttons.elementAt(index)).getLinkedAction();
	}

	public PPopupMenu getPopup() {
		if (popup == null) {
			popup = new PPopupMenu();
		}
		// The popup is static and shared by every title pane. Its list is reset to this pane's
		// menu items each time it is fetched.
		popup.getModel().setListData(getRegisteredMenuActions());
		return popup;
	}

	/**
	 * Removes all actions from the title pane.
	 *
	 * @see #insertAction(Action, int, int)
	 * @see #removeAction(Action)
	 */
	public void removeAllActions() {
		actions.removeAllElements();
		for (int i = 0, l = buttons.size(); i < l; i++) {
			AbstractButton button = (AbstractButton) buttons.elementAt(i);
			button.removeChangeListener(this);
			button.setLinkedAction(null);
			remove(button);
			button.dispose();
		}
		buttons.removeAllElements();
		revalidate();
	}

	/**
	 * Removes the specified action from the title pane.
	 *
	 * @param action the action to be removed.
	 * @see #removeAllActions
	 * @see #insertAction(Action, int, int)
	 */
	public void removeAction(Action action) {
		// Buttons are only looked up when the action was in the actions vector, so a button
		// created with actionIndex -2 is left in place here. Only the first matching button,
		// searching from the end, is removed.
		if (actions.removeElement(action)) {
			for (int i = buttons.size() - 1; i >= 0; i--) {
				AbstractButton button = (AbstractButton) buttons.elementAt(i);
				if (button.getLinkedAction() == action) {
					button.removeChangeListener(this);
					button.setLinkedAction(null);
					remove(button);
					buttons.removeElementAt(i);
					button.dispose();
					break;
				}
			}
		}
		revalidate();
	}

	/**
	 * Removes action at the specified index from the title pane.
	 *
	 * @param index the index (counting from zero) of the action to be removed.
	 * @see #removeAllActions
	 * @see #insertAction(Action, int, int)
	 */
	public void removeAction(int index) {
		// An out of range index removes nothing, but the pane is still revalidated.
		if (index >= 0 && index < actions.size()) {
			Action action = (Action) actions.elementAt(index);
			actions.removeElementAt(index);
			for (int i = buttons.size() - 1; i >= 0; i--) {
				AbstractButton button = (AbstractButton) buttons.elementAt(i);
				if (button.getLinkedAction() == action) {
					button.removeChangeListener(this);
					button.setLinkedAction(null);
					remove(button);
					buttons.removeElementAt(i);
					button.dispose();
					break;
				}
			}
		}
		revalidate();
	}

	/**
	 * Inserts a new action into the title pane at the specified indexes.
	 * A negative index appends at the end, except -2, which skips the
	 * insertion into the respective collection.
	 *
	 * @param action the action to be inserted.
	 * @param actionIndex the index in the actions collection where to insert
	 *	the new action.
	 * @param buttonIndex the index in the buttons collection where to insert
	 *	the button for the new action.
	 * @throws java.lang.NullPointerException if the passed action parameter is
	 *	<code>null</code>.
	 * @see #removeAllActions
	 * @see #removeAction(Action)
	 */
	public void insertAction(Action action, int actionIndex, int buttonIndex) {
		if (action == null) {
			throw new NullPointerException("Action cannot be null!");
		}
		int index;
		index = buttons.size();
		int c   = actions.size();
		if (actionIndex < 0) {
			// A negative index appends, except -2, which leaves the action out of this collection.
			// For example, with 3 actions, -1 inserts at 3. An index above the current size makes
			// Vector throw ArrayIndexOutOfBoundsException.
			actionIndex = actionIndex == -2 ? -2 : c;
		}
		if (actionIndex != -2) {
			actions.insertElementAt(action, actionIndex);
		}
		if (buttonIndex < 0) {
			// The same rule applies to buttons. With -2 no button is created or added as a child,
			// so the action has no button in the pane.
			buttonIndex = buttonIndex == -2 ? -2 : index;
		}
		if (buttonIndex != -2) {
			buttons.insertElementAt(createButton(action), buttonIndex);
		}
		revalidate();
	}

	protected AbstractButton createButton(Action action) {
		PButton button = new PButton(null, null, null, "Titlepane.Button.Unpressed", "Titlepane.Button.Pressed");
		button.setLinkedAction(action);
		button.setFocusTraversable(false);
		button.setRequestFocusEnabled(false);
		button.setDefaultCapable(false);
		button.setTextPainted(false);
		// The listener lets stateChanged select the window when the button is pressed. The button
		// takes no focus and paints no text or border.
		button.addChangeListener(this);
		button.setBorderPainted(false);
		add(button);
		return button;
	}

	/**
	 * @see #getIconImageBounds
	 */
	public int getButtonsSize() {
		// The button size follows the selection state set by updateState.
		return selected ? buttonsSizeActive : buttonsSizeInactive;
	}

	/**
	 * Gets the minimum dimension of the title pane.
	 *
	 * @return the minimum dimension of the title pane.
	 * @see #getPreferredSize()
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Gets the preferred dimension of the title pane.
	 *
	 * @return the preferred dimension of the title pane.
	 * @see #getMinimumSize()
	 */
	public Dimension getPreferredSize() {
		AbstractWindow window = this.window;
		if (!(window != null && window.isPackingFullTitle())) {
			Image bgImage = getBackgroundImage();
			if (bgImage != null && bgImage instanceof CompositeImage) {
				// When the title is not packed in full and the background is a composite image,
				// the size is the image size less 50 in width. For example, a 300x24 image gives
				// 250x24. Non-positive results fall through to the label-based size.
				int width = bgImage.getWidth() - 50;
				int height = bgImage.getHeight();
				if (width > 0 && height > 0) {
					return Dimension.getDimension(width, height);
				}
			}
		}

		Dimension preferredSize = label.getPreferredSize();
		Insets insets = getInsets();

		/* Width */
		preferredSize.width += (insets.right + Math.max(insets.left, label.getX()));

		int h = 0;
		Image image = getBackgroundImage();
		if (image != null && image instanceof CompositeImage) {
			h = image.getHeight();
		}

		/* Height. */
		preferredSize.height = (h < 1) ? Math.max(insets.top + insets.bottom, preferredSize.height + 2 * label.getY()) : h;
		// Insets come from a pool and must not be used after they are recycled.
		Recycler.recycle(insets);
		return preferredSize;
	}

	public void doLayout() {
		setFlag(IS_LAYOUTING, true);
		Insets insets = getInsets();
		int right = _bounds.width;

		/* Buttons */
		int size    = buttons.size();
		// Buttons are laid out right to left from the right edge, so the first button in the
		// buttons vector is the rightmost one and invisible buttons leave no gap. For example,
		// with width 200, buttons location x -4 and size 16, the first button goes at x 179 and
		// the second at x 163.
		int nextPos = right + buttonsLocation.x - 1;
		AbstractButton button;
		int buttonSize = getButtonsSize();
		for (int i = 0; i < size; i++) {
			button = (AbstractButton) buttons.elementAt(i);
			if (button.isVisible()) {
				button.setBounds(nextPos - buttonSize, buttonsLocation.y, buttonSize, buttonSize);
				nextPos -= buttonSize;
			}
		}

		/* Label */
		Dimension lablePref = label.getPreferredSize();
		int farestPos = label._bounds.x + lablePref.width;
		int rightPos  = right - insets.right;
		// The label keeps its own x and y. Its width is clipped to stop at the right inset
		// whenever its preferred width would reach past it.
		label.setBounds(label._bounds.x, label._bounds.y, farestPos >= rightPos ? rightPos - label._bounds.x : lablePref.width, lablePref.height);
		setFlag(IS_LAYOUTING, false);
		Recycler.recycle(insets);
		Recycler.recycle(lablePref);
	}

	/**
	 * The this menu items are popupped from the titlepane's button under the
	 * concrete look and feel implementation when icon of the TitlePane is
	 * clicked.
	 */
	public Vector getRegisteredMenuActions() {
		int size = actions.size();
		// Menu items are built once, from the actions present at the first call. Later inserts or
		// removals do not change the cached list.
		if (menuItems == null) {
			menuItems = new Vector(3, 2);
			for (int i = 0; i < size; i++) {
				menuItems.addElement(new PMenuItem((Action) actions.elementAt(i), null));
			}
		}
		return menuItems;
	}

	protected void processMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
		setDragMaintained(true);
		if (!(event.isConsumed())) {
			if (window != null) {
				int id = event.getID();
				if (id == MouseEvent.MOUSE_PRESSED) { // mouse pressed
					pressed = true;
					if (!window.isSelected()) {
						window.setSelected(true);
					}
					Rectangle bounds;
					Point location = label.getLocation();
					label.getPreferredSize();
					bounds = label.getIconRect();
					bounds.translate(location.x, location.y);

					Recycler.recycle(location);

					lastPX = event.getX();
					lastPY = event.getY();
					if (bounds.contains(lastPX, lastPY)) {
						PPopupMenu popup = getPopup();
						boolean popupClosedRecently = popup != null
								&& (PGUIUtilities.getTickCount() - popup.getHideTime() > 1);

						if (popupClosedRecently) {
							int y = bounds.y + bounds.height;
							PRootPane pane = PGUIUtilities.getRootPane(this, false);
							if (pane != null) {
								PComponent comp = pane.getLayeredPane();
								if (comp != null) {
									Point point = PGUIUtilities.convertPoint(this, bounds.x, y, comp);
									if (point != null) {
										int height = popup.getPreferredSize().height;
										// If the popup would run past the bottom of the layered
										// pane, it is shown above the icon instead of below it.
										if (point.y + height > comp.getHeight()) {
											y = bounds.y - height;
										}
										Recycler.recycle(point);
									}
								}
							}

							popup.showPopup(this, bounds.x, y);
							// While the popup is shown, input is routed to its list and the press
							// does not start a drag.
							setRedirectInput(popup.getList());
							setDragMaintained(false);
						}
					}
					Recycler.recycle(bounds);
					// A drag starts only when the window is not maximized and no popup is showing.
					// The drag center is the press point in window coordinates, and it is kept for
					// every later drag step.
					if ((!dragging) && (!window.isMaximized()) && ((popup != null && !popup.isVisible()) || (popup == null))) {
						dragging = true;
						if (newLoc != null) {
							Recycler.recycle(newLoc);
						}
						newLoc = event.getPoint();
						if (dragCenter != null) {
							Recycler.recycle(dragCenter);
						}
						dragCenter = PGUIUtilities.convertPoint(this, newLoc, window);
						lastEvent = event;
						// Equal events mean that no drag step is pending.
						lastPerformedEvent = lastEvent;
					}
				} else if (id == MouseEvent.MOUSE_RELEASED) { // mouse released
					if (dragging) {
						dragging = false;
						// The screen location is refreshed only if the last event was not yet
						// performed.
						if (lastEvent != lastPerformedEvent) {
							if ((window != null) && (!window.isMaximized()) && (window.isNotified())) {
								if (global != null) {
									Recycler.recycle(global);
								}
								global = window.getLocationOnScreen();
								lastPerformedEvent = lastEvent;
							}
						}
					}
				} else if (id == MouseEvent.MOUSE_CLICKED) { // mouse clicked
					if (event.getClickCount() > 1) {
						Rectangle bounds;
						Point location = label.getLocation();
						label.getPreferredSize();
						bounds = label.getIconRect();
						bounds.translate(location.x, location.y);

						Recycler.recycle(location);
						// A double click toggles between maximized and restored, unless the press
						// that began it was on the icon, which opens the menu instead.
						if (!bounds.contains(lastPX, lastPY)) {
							if (window.isMaximized()) {
								window.setRestored();
							} else if (window.isRestored()) {
								window.setMaximized();
							}
						}
						Recycler.recycle(bounds);
					}
				}
			}
		}
	}

	protected void processMouseMotionEvent(MouseEvent event) {
		super.processMouseMotionEvent(event);
		if (!(event.isConsumed())) {
			if (window != null) {
				int id = event.getID();
				if (id == MouseEvent.MOUSE_DRAGGED) { // mouse dragged
					if (pressed) {
						pressed = false;
					}
					// Drag steps are ignored while the window is hidden, maximized, not notified,
					// or while the popup is visible.
					if (window.isVisible() && (!window.isMaximized()) && (window.isNotified()) && (popup != null && !popup.isVisible() || popup == null)) {
						lastEvent = event;
						if (newLoc != null) {
							Recycler.recycle(newLoc);
						}
						newLoc = event.getPoint();
						window.validate();
						lastPerformedEvent = lastEvent;
						if (global != null) {
							Recycler.recycle(global);
						}
						global = window.getLocationOnScreen();
						// The window moves so that the drag center stays under the pointer, using
						// the new point and the window's current screen location.
						window.dragTo(newLoc, global, dragCenter);
					}
				}
			}
		}
	}

	/**
	 * Prepares the title pane for uninstallation.
	 *
	 * @see #install
	 * @see #uninstall
	 */
	public void dispose() {
		// Repeated calls do nothing. Pooled points are returned, and buttons and menu items are
		// disposed before the panel itself.
		if (!(isDisposed())) {
			if (buttonsLocation != null) {
				Recycler.recycle(buttonsLocation);
				buttonsLocation = null;
			}
			if (dragCenter != null) {
				Recycler.recycle(dragCenter);
				dragCenter = null;
			}
			if (global != null) {
				Recycler.recycle(global);
				global = null;
			}
			if (newLoc != null) {
				Recycler.recycle(newLoc);
				newLoc = null;
			}
			removeAllActions();
			if (menuItems != null) {
				for (int i = 0, l = menuItems.size(); i < l; i++) {
					(( PMenuItem ) menuItems.elementAt(i)).dispose();
				}
				menuItems.removeAllElements();
			}
			super.dispose();
		}
	}

	/**
	 * Gets the bounds of the icon image
	 *
	 * @return the bounds of the icon image
	 *
	 * @see com.zalnoren.mgui.AbstractTitlePane#getButtonsSize
	 */
	public Rectangle getIconImageBounds() {
		return (label != null ? label.getBounds() : null);
	}

	public boolean isVisible() {
		// With auto hide on, the pane reports itself hidden while its window is maximized.
		return super.isVisible() && (!AUTO_HIDE_TITLEPANE || window == null || !window.isMaximized());
	}

}
