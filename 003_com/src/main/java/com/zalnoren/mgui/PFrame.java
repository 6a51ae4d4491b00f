/*
 * Lightweight frame whose title pane carries a close action and two dual-purpose actions that
 * switch between maximize or minimize and restore. addTitlePane creates the icons and actions and
 * registers this frame as their listener and as its own property listener. adjustActions relabels
 * and enables the pair from the current window state and runs again on selected window events.
 * actionPerformed makes the state change, propertyChange follows the capability flags, and dispose
 * detaches everything before the superclass disposes.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * This class is lightweight frame that is placed in the root pane layered pane.
 * 
 * @see PDialog
 */

public class PFrame extends PWindow implements PropertyChangeListener, ActionListener {

	/**
	 * Creates new empty frame.
	 */

	public PFrame() {
		this((AbstractWindow)null, (String)null, false);
	}

	public PFrame(String title) {
		this((AbstractWindow)null, title, false);
	}

	public PFrame(AbstractWindow parent) {
		this(parent, null, false);
	}

	public PFrame(String title, boolean modal) {
		this((AbstractWindow)null, title, modal);
	}

	public PFrame(AbstractWindow parent, String title, boolean modal) {
		super(parent);
		this.modal = modal;
		setTitle(title);
	}

	protected Action closeAction;
	protected Action resMaxAction; // for restore, maximize simultaneously
	protected Action resMinAction; // for restore, minimize simultaneously

	/**
	 * These icons are kept so that adjustActions can swap each action's icon between its own role
	 * and restore.
	 */
	protected Image minIcon;
	protected Image maxIcon;
	protected Image resIcon;
	protected Image closeIcon;

	/**
	 * The actions and listeners are set up before setMinimizable and setMaximizable, so any
	 * property change those calls fire finds resMinAction and resMaxAction set; adjustActions then
	 * gives the initial labels and enabled states.
	 */
	protected void addTitlePane() {
		closeIcon = LookAndFeel.getLFImage("Window.Close", null);
		minIcon = LookAndFeel.getLFImage("Window.Minimize", null);
		maxIcon = LookAndFeel.getLFImage("Window.Maximize", null);
		resIcon = LookAndFeel.getLFImage("Window.Restore", null);

		closeAction = new ActionImpl("Close", closeIcon, null, closeIcon, null, -1);
		resMinAction = new ActionImpl("Minimize", minIcon, null, minIcon, null, -1);
		resMaxAction = new ActionImpl("Maximize", maxIcon, null, maxIcon, null, -1);

		registerKeyboardAction(
			closeAction,
			KeyStroke.getKeyStroke(115, KeyEvent.CTRL_MASK),
			WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		closeAction.addActionListener(this);
		resMinAction.addActionListener(this);
		resMaxAction.addActionListener(this);

		addPropertyChangeListener(this);

		setMinimizable(true);
		setMaximizable(true);

		titlePane = new AbstractTitlePane();
		titlePane.install(this);

		titlePane.insertAction(closeAction, 0, 0);
		titlePane.insertAction(resMaxAction, 1, 1);
		titlePane.insertAction(resMinAction, 2, 2);

		adjustActions();

		add(titlePane, "North");
	}

	/**
	 * Three window event IDs trigger a refresh of the title actions before the event continues to
	 * the superclass.
	 */
	protected void processWindowEvent(WindowEvent event) {
		int etype = event.getID();
		if (etype == 3
			|| etype == 5
			|| etype == 4) {
			adjustActions();
		}
		super.processWindowEvent(event);
	}

	/**
	 * When restored, each action shows its own label. When maximized, resMaxAction becomes
	 * Restore, or is disabled if the frame is not restorable, and resMinAction follows
	 * isMinimizable. Minimized mirrors this, with resMinAction as Restore. If no branch matches,
	 * nothing changes.
	 */
	protected void adjustActions() {
		if (isRestored()) {
			resMaxAction.setText("Maximize");
			resMaxAction.setIcon(maxIcon);
			resMaxAction.setEnabled(isMaximizable());

			resMinAction.setText("Minimize");
			resMinAction.setIcon(minIcon);
			resMinAction.setEnabled(isMinimizable());
		} else if (isMaximized()) { // restore & minimize only
			if (isRestorable()) {
				resMaxAction.setText("Restore");
				resMaxAction.setIcon(resIcon);
				resMinAction.setText("Minimize");
				resMinAction.setIcon(minIcon);
			} else {
				resMaxAction.setEnabled(false);
			}
			resMinAction.setEnabled(isMinimizable());
		} else if (isMinimized()) {
			if (isRestorable()) {
				resMaxAction.setText("Maximize");
				resMaxAction.setIcon(maxIcon);
				resMinAction.setText("Restore");
				resMinAction.setIcon(resIcon);
			} else {
				resMinAction.setEnabled(false);
			}
			resMaxAction.setEnabled(isMaximizable());
		}
	}

	/**
	 * While minimized, resMinAction acts as Restore, so a minimizable change leaves it alone;
	 * resMaxAction is treated the same way while maximized.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if ((event.getSource() == this)) {
			String property = event.getPropertyName();

			if ("windowMinimizable".equals(property)) {
				if (!isMinimized()) {
					resMinAction.setEnabled(isMinimizable());
				}
			} else if ("windowMaximizable".equals(property)) {
				if (!isMaximized()) {
					resMaxAction.setEnabled(isMaximizable());
				}
			} else if ("windowClosable".equals(property))
				closeAction.setEnabled(isClosable());
		}
	}

	/**
	 * Each dual action toggles: resMaxAction restores a maximized frame and maximizes it
	 * otherwise, and resMinAction does the same with minimize; close only hides the frame.
	 */
	public void actionPerformed(ActionEvent e) {
		Object eo = e.getSource();
		if (eo == closeAction) {
			setVisible(false);
		} else if (eo == resMaxAction) {
			if (isMaximized()) {
				setRestored();
			} else {
				setMaximized();
			}
		} else if (eo == resMinAction) {
			if (isMinimized()) {
				setRestored();
			} else {
				setMinimized();
			}
		}
	}

	public boolean isOpaque() {
		PComponent titlePane = this.titlePane;
		return super.isOpaque() && (titlePane == null || titlePane.isOpaque());
	}

	/**
	 * Points inside the title pane bounds are tested in its coordinates and other points by the
	 * window; the bounds rectangle is recycled only after the result is known.
	 */
	public boolean contains(int x, int y) {
		PComponent titlePane = this.titlePane;
		if (titlePane == null) {
			return super.contains(x, y);
		}
		Rectangle rb = titlePane.getBounds();
		boolean res = rb.contains(x, y) ? titlePane.contains(x - rb.x, y - rb.y) : super.contains(x, y);
		Rectangle.recycle(rb);
		return res;
	}

    /**
      * Overrides superclass dispose method in order to remove the title pane
      * actions, unregister this <code>PFrame</code> as their listener
      * and uninstall the <code>titlePane</code>.
      *
      * @see #isDisposed
      */

	public void dispose() {
		// Listeners are detached first, then the actions are removed from the title pane and the
		// pane is uninstalled, and the fields are cleared before super.dispose.
		if (closeAction != null) {
			closeAction.removeActionListener(this);
		}
		if (resMaxAction != null) {
			resMaxAction.removeActionListener(this);
		}
		if (resMinAction != null) {
			resMinAction.removeActionListener(this);
		}
		if (titlePane != null) {
			titlePane.removeAction(closeAction);
			titlePane.removeAction(resMinAction);
			titlePane.removeAction(resMaxAction);
			titlePane.uninstall(this);
		}
		closeAction = null;
		resMinAction = null;
		resMaxAction = null;
		super.dispose();
	}
}
